/*
 * Shows a compact bar with the current item's title, its elapsed and total time, and a play/pause
 * button; tapping the text opens PlayerActivity. It follows the activity's lifecycle: onStart
 * connects a MediaController to MediaPlaybackService asynchronously, and onStop releases it. Once
 * connected, every player event runs refresh, which shows or hides the bar and restarts a
 * one-second ticker while playback runs.
 */
package com.fenbenix.mediaplayer.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.android.material.button.MaterialButton
import com.google.common.util.concurrent.ListenableFuture
import com.fenbenix.mediaplayer.playback.MediaPlaybackService

class NowPlayingBar(private val activity: MainActivity) : LinearLayout(activity), DefaultLifecycleObserver {
    private val title = TextView(activity).apply { textSize = 15f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val time = TextView(activity).apply { textSize = 12f; alpha = .75f }
    /**
     * Does nothing until a controller is connected. An ended item is first sought back to its
     * default position, and an idle player is prepared, so that play can start again.
     */
    private val toggle: MaterialButton = activity.button("Play") { player?.let { if (it.isPlaying) it.pause() else { if (it.playbackState == Player.STATE_ENDED) it.seekToDefaultPosition(); if (it.playbackState == Player.STATE_IDLE) it.prepare(); it.play() } } }
    private var player: MediaController? = null; private var connection: ListenableFuture<MediaController>? = null; private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while playing, so pausing stops the ticking after at most one more
     * update.
     */
    private val ticker = object : Runnable { override fun run() { updateTime(); if (player?.isPlaying == true) handler.postDelayed(this, 1_000L) } }
    private val listener = object : Player.Listener { override fun onEvents(player: Player, events: Player.Events) = refresh() }
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = activity.dp(72); setPadding(activity.dp(16), activity.dp(8), activity.dp(12), activity.dp(8)); visibility = GONE
        val copy = LinearLayout(activity).apply { orientation = VERTICAL; isClickable = true; isFocusable = true; addView(title); addView(time); contentDescription = "Open now playing"; setOnClickListener { activity.startActivity(Intent(activity, PlayerActivity::class.java)) } }
        addView(copy, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); addView(toggle); activity.lifecycle.addObserver(this)
    }
    override fun onStart(owner: LifecycleOwner) {
        try {
            val future = MediaController.Builder(activity, SessionToken(activity, ComponentName(activity, MediaPlaybackService::class.java))).buildAsync()
            // It is stored before the listener is attached so the check below can spot a stale
            // future; onStop clears it, which drops a connection that finishes late.
            connection = future
            // A future that was replaced or released in the meantime is ignored.
            future.addListener({ if (connection != future) return@addListener; try { player = future.get().apply { addListener(listener) }; refresh() } catch (e: Exception) { visibility = GONE } }, ContextCompat.getMainExecutor(activity))
        } catch (e: Exception) { visibility = GONE }
    }
    /**
     * Old ticks are removed before a new one is posted, so repeated events never stack several
     * tickers.
     */
    private fun refresh() { val p = player ?: return; visibility = if (p.currentMediaItem == null) GONE else VISIBLE; title.text = p.mediaMetadata.title?.toString() ?: "Now playing"; toggle.text = if (p.isPlaying) "Pause" else "Play"; toggle.contentDescription = "${toggle.text} ${title.text}"; handler.removeCallbacks(ticker); updateTime(); if (p.isPlaying) handler.postDelayed(ticker, 1_000L) }
    /**
     * An unknown or zero duration shows the position alone, such as "1:05".
     */
    private fun updateTime() { val p = player ?: return; time.text = if (p.duration != C.TIME_UNSET && p.duration > 0) "${formatTime(p.currentPosition)} / ${formatTime(p.duration)}" else formatTime(p.currentPosition) }
    /**
     * Handler messages are cleared before the player is dropped, so a pending tick finds no player
     * and returns.
     */
    override fun onStop(owner: LifecycleOwner) { handler.removeCallbacksAndMessages(null); player?.removeListener(listener); player = null; connection?.let(MediaController::releaseFuture); connection = null }
    /**
     * For example, 125_400 ms gives 125 s, which is "2:05". Negative values become "0:00", and
     * minutes go past 59, so 3_700_000 gives "61:40".
     */
    companion object { private fun formatTime(ms: Long): String = "%d:%02d".format((ms.coerceAtLeast(0) / 1_000).let { it / 60 }, (ms.coerceAtLeast(0) / 1_000) % 60) }
}
