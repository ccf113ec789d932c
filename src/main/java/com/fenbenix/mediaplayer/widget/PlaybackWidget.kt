/*
 * Home-screen widget showing the current title and a play/pause button. MediaPlaybackService calls
 * render whenever playback changes; with no player it shows that nothing is playing. A tap on the
 * button comes back here as a broadcast, which connects a MediaController to the service and sends
 * TOGGLE_PLAYBACK.
 */
package com.fenbenix.mediaplayer.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.fenbenix.mediaplayer.R
import com.fenbenix.mediaplayer.playback.MediaPlaybackService

class PlaybackWidget : AppWidgetProvider() {
    /**
     * A system update has no player at hand, so it draws the idle state until the service renders
     * again.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = render(context, null)

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts, including the one that leads to
        // onUpdate. Only the toggle action goes further.
        super.onReceive(context, intent)
        if (intent.action != TOGGLE) return
        // goAsync keeps the broadcast alive past onReceive until finish. Every path below releases
        // the controller and then calls finish once.
        val pending = goAsync()
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, MediaPlaybackService::class.java))).buildAsync()
        future.addListener({
            try {
                // The controller is released only after the command's reply arrives, so
                // disconnecting does not cut the command off.
                future.get().sendCustomCommand(SessionCommand("TOGGLE_PLAYBACK", Bundle.EMPTY), Bundle.EMPTY)
                    .addListener({ MediaController.releaseFuture(future); pending.finish() }, ContextCompat.getMainExecutor(context))
            } catch (_: Exception) {
                // Reached when the connection future failed and get threw; the same cleanup runs.
                MediaController.releaseFuture(future); pending.finish()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    companion object {
        private const val TOGGLE = "com.fenbenix.mediaplayer.widget.TOGGLE_PLAYBACK"

        fun render(context: Context, player: Player?) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, PlaybackWidget::class.java))
            // With no widget placed, there is nothing to draw.
            if (ids.isEmpty()) return
            val item = player?.currentMediaItem
            val views = RemoteViews(context.packageName, R.layout.widget_playback)
            // A current item without a title reads "Media".
            views.setTextViewText(R.id.widget_title, if (item == null) "Nothing playing" else item.mediaMetadata.title ?: "Media")
            views.setTextViewText(R.id.widget_play_pause, if (player?.isPlaying == true) "Pause" else "Play")
            // An explicit, immutable broadcast to this class carrying the toggle action, which
            // onReceive picks out.
            views.setOnClickPendingIntent(R.id.widget_play_pause, PendingIntent.getBroadcast(context, 0,
                Intent(context, PlaybackWidget::class.java).setAction(TOGGLE), PendingIntent.FLAG_IMMUTABLE))
            manager.updateAppWidget(ids, views)
        }
    }
}
