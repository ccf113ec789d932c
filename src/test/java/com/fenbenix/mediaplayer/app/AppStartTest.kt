package com.fenbenix.mediaplayer.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.fenbenix.mediaplayer.TNPlayerApplication
import com.fenbenix.mediaplayer.data.Settings
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest's application, started by Robolectric the way the README's start runs it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startAppliesTheStoredThemeAndEnqueuesBothJobsOnce() {
        val app = ApplicationProvider.getApplicationContext<TNPlayerApplication>()
        val work = WorkManager.getInstance(app)
        fun jobs(name: String) = work.getWorkInfosForUniqueWork(name).get()
        assertEquals(Settings(app).theme, AppCompatDelegate.getDefaultNightMode())
        assertNull(jobs("transfer-recovery").single().periodicityInfo)
        // A later launch with a stored theme: the theme applies, the unique jobs are not doubled.
        Settings(app).theme = AppCompatDelegate.MODE_NIGHT_YES
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(1, jobs("transfer-recovery").size)
        assertEquals(TimeUnit.DAYS.toMillis(1), jobs("cache-cleanup").single().periodicityInfo!!.repeatIntervalMillis)
    }
}
