/*
 * Checks the home-screen widget against the playback service. After a fresh process and a Host
 * install over a folder holding a.wav, one widget is created, and its views are read back from the
 * widget manager. The test renders the idle state, then plays through a controller connected to
 * the service. It waits until the widget shows the title and Pause, then clicks the widget's
 * play/pause view. That click must stop playback and bring the label back to Play.
 */
package com.fenbenix.mediaplayer.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.R
import com.fenbenix.mediaplayer.playback.connect
import com.fenbenix.mediaplayer.playback.entry
import com.fenbenix.mediaplayer.playback.idleUntil
import com.fenbenix.mediaplayer.playback.newProcess
import com.fenbenix.mediaplayer.playback.wav
import com.fenbenix.mediaplayer.stubs.Host
import com.fenbenix.mediaplayer.stubs.PacedAudioTrack
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home-screen widget as the playback service renders it, and its button. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackWidgetTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { Host.service?.destroy() }

    @Test
    fun showsTheCurrentTitleAndItsButtonTogglesPlayback() {
        newProcess()
        val docs = tmp.newFolder("docs")
        wav(File(docs, "a.wav"))
        Host.install(app, null, docs)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Places one widget instance with the playback layout; id names it for later reads.
        val id = widgets.createWidget(PlaybackWidget::class.java, R.layout.widget_playback)
        // Looks up the widget's current views on each call, so every read sees the latest render.
        fun text(view: Int) = widgets.getViewFor(id)!!.findViewById<TextView>(view)!!.text.toString()
        // With no service playing, a render shows Nothing playing and a Play button.
        PlaybackWidget.render(app, null)
        assertEquals("Nothing playing" to "Play", text(R.id.widget_title) to text(R.id.widget_play_pause))
        // The service renders the widget as playback starts (the paced audio output keeps it playing).
        val controller = connect(app)
        controller.setMediaItem(entry("a.wav").mediaItem())
        controller.prepare(); controller.play()
        // The service renders the widget itself, so the test only waits for it.
        idleUntil { text(R.id.widget_title) == "a.wav" && text(R.id.widget_play_pause) == "Pause" }
        // The click goes through the widget's own button.
        widgets.getViewFor(id)!!.findViewById<View>(R.id.widget_play_pause)!!.performClick()
        idleUntil { !controller.playWhenReady && text(R.id.widget_play_pause) == "Play" }
        controller.release()
    }
}
