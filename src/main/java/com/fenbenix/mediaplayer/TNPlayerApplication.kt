/*
 * Sets up process-wide state at start-up: it applies the saved theme, turns on StrictMode logging
 * in debug builds, and schedules CleanupWorker both once and daily through WorkManager.
 */
package com.fenbenix.mediaplayer

import android.os.StrictMode
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.worker.CleanupWorker
import java.util.concurrent.TimeUnit

open class TNPlayerApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so the first screen already uses the stored theme.
        AppCompatDelegate.setDefaultNightMode(Settings(this).theme)
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .build()
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build()
            )
        }
        // KEEP leaves a queued or running job with this unique name alone, so repeated launches
        // never stack duplicate runs.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "transfer-recovery",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<CleanupWorker>().build()
        )
        // This job has its own unique name, so it runs alongside the one-time job. KEEP preserves
        // the existing schedule instead of restarting its one-day period on every launch.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "cache-cleanup",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CleanupWorker>(1, TimeUnit.DAYS).build()
        )
    }
}
