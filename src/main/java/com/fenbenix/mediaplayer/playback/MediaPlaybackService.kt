/*
 * Runs background media playback as a Media3 session service. onCreate builds an ExoPlayer whose
 * decoder order follows a stored preference, wraps it in a MediaSession that handles seven custom
 * commands, and then restores the last saved queue in a main-thread coroutine. While that restore
 * runs, `restoring` holds back saves, play toggles and history records. A player listener funnels
 * state changes into save(), which writes per-item history and a queue checkpoint, and it can seek
 * a newly opened item to a remembered position. Main-looper runnables drive periodic saves, the
 * A-B loop check and the sleep timer, and onDestroy saves once more before tearing everything
 * down.
 */
package com.fenbenix.mediaplayer.playback

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.fenbenix.mediaplayer.data.History
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.ui.PlayerActivity
import com.fenbenix.mediaplayer.widget.PlaybackWidget
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@androidx.annotation.OptIn(UnstableApi::class)
class MediaPlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy; the runnables, listener and save() all reach the
     * player through it, so they do nothing once it is cleared.
     */
    private var session: MediaSession? = null
    /**
     * Built on first use; onCreate attaches it to the player's initial audio session.
     */
    private val effects by lazy { AudioEffects(Settings(this)) }
    /**
     * Main.immediate keeps every coroutine on the player's thread and starts it at once when
     * launched from there; SupervisorJob stops one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Shared by sleep, loopTicker and ticker, so onDestroy can drop all of them with one
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private val persistence by lazy { PlaybackPersistence.get(this) }
    /**
     * Stays true until the startup restore coroutine finishes, whether it succeeds or not.
     */
    private var restoring = true
    /**
     * Set only around setMediaItems calls made by this service, so onMediaItemTransition skips the
     * resume-history lookup for them.
     */
    private var applyingCheckpoint = false
    /**
     * Counts media item transitions. The startup restore applies only while it is still 0, and
     * history jobs compare it with their captured value to see whether a newer transition replaced
     * them.
     */
    private var transition = 0L
    /**
     * True while a history lookup is pending, so save() does not store position 0 before the
     * resume seek lands.
     */
    private var preparingHistory = false
    private var historyRestore: Job? = null
    /**
     * Last media id seen in onMediaItemTransition; it separates a new item from the same one set
     * again, and it shows whether an empty queue needs the checkpoint cleared.
     */
    private var previousId: String? = null
    /**
     * A-B loop bounds in milliseconds; -1 for both means no loop, and every item transition resets
     * them.
     */
    private var loopA = -1L
    private var loopB = -1L
    private val sleep = Runnable { session?.player?.pause() }
    /**
     * Polls every 100 ms while playing with a valid loop, so overshoot is bounded by the poll
     * interval. With a=10_000 and b=15_000, a tick at 15_050 seeks back to 10_000. It stops
     * rescheduling itself on pause, and updateTimers starts it again.
     */
    private val loopTicker = object : Runnable { override fun run() {
        val player = session?.player ?: return
        if (!player.isPlaying || !PlaybackPolicy.validLoop(loopA, loopB)) return
        if (player.currentPosition >= loopB) player.seekTo(loopA)
        handler.postDelayed(this, 100)
    } }
    /**
     * Saves and refreshes the widget every 5 s during playback; it ends itself once playback
     * stops.
     */
    private val ticker = object : Runnable { override fun run() {
        if (session?.player?.isPlaying != true) return
        save()
        PlaybackWidget.render(this@MediaPlaybackService, session?.player)
        handler.postDelayed(this, 5_000)
    } }

    override fun onCreate() {
        super.onCreate()
        // Decoder fallback lets ExoPlayer try the next decoder when one fails to initialise. The
        // selector reads the stored preference each time decoders are queried, so a new preference
        // takes effect on the next prepare.
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType, secure, tunneling ->
                val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
                // The two lambdas let DecoderPreference.order tell hardware-accelerated and
                // software-only decoders apart; the ordering rules live there.
                DecoderPreference.order(decoders, Settings(this).decoderPreference, { it.hardwareAccelerated }, { it.softwareOnly })
            }
        // The seek increments are read once when the player is built, so later settings changes do
        // not reach this player.
        val player = ExoPlayer.Builder(this, renderers)
            .setSeekBackIncrementMs(Settings(this).seekMs)
            .setSeekForwardIncrementMs(Settings(this).seekMs)
            .build().apply {
            // The `true` argument makes the player manage audio focus itself, pausing or ducking
            // when another app takes focus.
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            // Pauses when audio output becomes noisy, such as when headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
            // Holds a CPU wake lock while playing, so playback continues with the screen off.
            setWakeMode(C.WAKE_MODE_LOCAL)
        }
        // Tapping the session, for example in the notification, opens PlayerActivity.
        val intent = PendingIntent.getActivity(this, 0, Intent(this, PlayerActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, player).setSessionActivity(intent).setCallback(object : MediaSession.Callback {
            // Rejects controllers from other packages when isTrusted is false. Accepted
            // controllers get the default commands plus the seven custom actions, and
            // onCustomCommand only receives actions listed here.
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                if (controller.packageName != packageName && !controller.isTrusted) return MediaSession.ConnectionResult.reject()
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(SessionCommand("SET_LOOP", Bundle.EMPTY))
                        .add(SessionCommand("SLEEP_TIMER", Bundle.EMPTY))
                        .add(SessionCommand("AUDIO_EFFECTS_STATE", Bundle.EMPTY))
                        .add(SessionCommand("AUDIO_EFFECTS_SET", Bundle.EMPTY))
                        .add(SessionCommand("TOGGLE_PLAYBACK", Bundle.EMPTY))
                        .add(SessionCommand("DECODER_PREFERENCE", Bundle.EMPTY))
                        .add(SessionCommand("EXTERNAL_SUBTITLE", Bundle.EMPTY))
                        .build()
                ).build()
            }
            // Rebuilds the queue from the saved checkpoint for system resumption requests. If
            // there is no checkpoint, error() throws, and the future fails instead of resolving
            // empty.
            override fun onPlaybackResumption(session: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
                scope.launch {
                    try {
                        val checkpoint = persistence.read() ?: error("No saved playback queue.")
                        future.set(MediaSession.MediaItemsWithStartPosition(checkpoint.items.map { it.mediaItem() }, checkpoint.index, checkpoint.position))
                    } catch (e: Exception) {
                        future.setException(e)
                    }
                }
                return future
            }
            override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
                // Each branch returns its own future; unknown actions fall through to
                // ERROR_NOT_SUPPORTED at the end.
                when (customCommand.customAction) {
                    "SET_LOOP" -> {
                        val a = args.getLong("a", -1)
                        val b = args.getLong("b", -1)
                        // Both -1 clears the loop; any other pair must pass the checks below. With
                        // a known duration of 180_000, b=200_000 is rejected; with an unknown
                        // duration, only validLoop and seekability are checked.
                        if (a == -1L && b == -1L) { loopA = -1; loopB = -1 }
                        else {
                            if (!player.isCurrentMediaItemSeekable || !PlaybackPolicy.validLoop(a, b) ||
                                (player.duration != C.TIME_UNSET && b > player.duration)
                            ) return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                            loopA = a; loopB = b
                        }
                        // Restarts loopTicker with the new bounds, or leaves it stopped when the
                        // loop was cleared.
                        updateTimers(); return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    "SLEEP_TIMER" -> {
                        val minutes = args.getLong("minutes", 0)
                        // Accepts 0 to 240 minutes, where 0 cancels. Any pending timer is removed
                        // first, so only one is ever queued; 30 minutes posts a delay of 1_800_000
                        // ms.
                        if (minutes !in 0L..240L) return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                        handler.removeCallbacks(sleep); if (minutes > 0) handler.postDelayed(sleep, minutes * 60_000)
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    "AUDIO_EFFECTS_STATE" -> return try {
                        // Attaches to the current audio session before reading state, so the reply
                        // reflects the live session. A RuntimeException from the effects layer
                        // becomes ERROR_NOT_SUPPORTED.
                        effects.attach(player.audioSessionId)
                        Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, effects.state()))
                    } catch (_: RuntimeException) {
                        Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
                    }
                    "AUDIO_EFFECTS_SET" -> return try {
                        effects.apply(args)
                        Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    } catch (_: RuntimeException) {
                        // A failed apply releases the effects; they are attached again on the next
                        // AUDIO_EFFECTS_STATE or audio session change.
                        effects.release()
                        Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                    }
                    "TOGGLE_PLAYBACK" -> {
                        val future = SettableFuture.create<SessionResult>()
                        scope.launch {
                            // Polls every 20 ms until the startup restore ends, so a toggle
                            // arriving at cold start acts on the restored queue instead of
                            // reporting an empty one.
                            while (restoring) delay(20)
                            if (player.mediaItemCount == 0) {
                                future.set(SessionResult(SessionError.ERROR_INVALID_STATE))
                            } else {
                                if (player.isPlaying) player.pause() else {
                                    // An ended item restarts from its default position. The
                                    // restored queue is left unprepared, so the IDLE case must
                                    // prepare before play() produces output.
                                    if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
                                    if (player.playbackState == Player.STATE_IDLE) player.prepare()
                                    player.play()
                                }
                                future.set(SessionResult(SessionResult.RESULT_SUCCESS))
                            }
                        }
                        return future
                    }
                    "EXTERNAL_SUBTITLE" -> {
                        // Only this app's own package may set subtitles.
                        if (controller.packageName != packageName) {
                            return Futures.immediateFuture(SessionResult(SessionError.ERROR_PERMISSION_DENIED))
                        }
                        val future = SettableFuture.create<SessionResult>()
                        scope.launch {
                            try {
                                // mediaId is required. An empty uri removes subtitles from the
                                // current item; otherwise mime must be SubRip, SSA or TTML, and
                                // require() failures end in ERROR_BAD_VALUE.
                                val mediaId = args.getString("mediaId") ?: error("No media")
                                val rawUri = args.getString("uri").orEmpty()
                                val mimeType = args.getString("mime").orEmpty()
                                val subtitles = if (rawUri.isEmpty()) emptyList() else {
                                    require(mimeType in setOf(
                                        MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_SSA,
                                        MimeTypes.APPLICATION_TTML
                                    ))
                                    val uri = Uri.parse(rawUri)
                                    // Only small files placed directly in the cache's subtitle folder are accepted.
                                    withContext(Dispatchers.IO) {
                                        // canonicalFile resolves ".." segments and symlinks before
                                        // the parent comparison. The limit is 4_194_304 bytes, and
                                        // the checks run on IO because they touch the file system.
                                        require(uri.scheme == ContentResolver.SCHEME_FILE)
                                        val root = File(cacheDir, "subtitles").canonicalFile
                                        val file = File(requireNotNull(uri.path)).canonicalFile
                                        require(file.parentFile == root && file.isFile && file.length() <= 4L * 1024 * 1024)
                                    }
                                    // Language "und" marks it undetermined, the label is cut to
                                    // 256 characters, and the default flag lets track selection
                                    // pick it automatically.
                                    listOf(
                                        MediaItem.SubtitleConfiguration.Builder(uri)
                                            .setMimeType(mimeType)
                                            .setLanguage("und")
                                            .setLabel(args.getString("label").orEmpty().take(256))
                                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                            .build()
                                    )
                                }
                                // Rejects the request if the current item changed after the caller
                                // captured mediaId.
                                require(player.currentMediaItem?.mediaId == mediaId)
                                val index = player.currentMediaItemIndex
                                val position = player.currentPosition
                                val playWhenReady = player.playWhenReady
                                // Subtitle configurations belong to the MediaItem, so the whole
                                // queue is set again with only the current item replaced, keeping
                                // its index and position.
                                val items = (0 until player.mediaItemCount).map { itemIndex ->
                                    val item = player.getMediaItemAt(itemIndex)
                                    if (itemIndex == index) item.buildUpon().setSubtitleConfigurations(subtitles).build() else item
                                }
                                applyingCheckpoint = true
                                // The finally clears the flag even if setMediaItems throws, so
                                // later transitions are handled normally.
                                try { player.setMediaItems(items, index, position) } finally { applyingCheckpoint = false }
                                if (subtitles.isNotEmpty()) {
                                    // Re-enables text tracks in case the user had turned them off,
                                    // so the new subtitle can show.
                                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
                                }
                                // Prepares the replaced item and restores the earlier
                                // playWhenReady, so a paused player stays paused.
                                player.prepare(); player.playWhenReady = playWhenReady
                                future.set(SessionResult(SessionResult.RESULT_SUCCESS))
                            } catch (e: CancellationException) {
                                // Scope cancellation in onDestroy cancels the future and is
                                // rethrown so the coroutine ends as cancelled.
                                future.cancel(false)
                                throw e
                            } catch (_: Exception) {
                                future.set(SessionResult(SessionError.ERROR_BAD_VALUE))
                            }
                        }
                        return future
                    }
                    "DECODER_PREFERENCE" -> {
                        val mode = args.getInt("mode", -1)
                        // Only modes 0 to 2 are stored; their meaning belongs to
                        // DecoderPreference.
                        if (mode !in 0..2) return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                        Settings(this@MediaPlaybackService).decoderPreference = mode
                        if (player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE) {
                            // stop() and prepare() rebuild the renderers so the selector runs
                            // again with the new mode. Stop keeps the playlist and position, and
                            // the saved playWhenReady resumes the earlier play state.
                            val resume = player.playWhenReady; player.stop(); player.prepare(); player.playWhenReady = resume
                        }
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                }
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
        }).build()
        // The listener is added before the restore coroutine runs, so restored transitions also
        // reach it.
        player.addListener(listener); effects.attach(player.audioSessionId)
        scope.launch {
            try {
                val saved = persistence.read()
                // Restores only when a checkpoint exists, no transition has happened yet and the
                // queue is still empty, so items a controller set in the meantime win.
                // playWhenReady false keeps it from starting on its own.
                if (saved != null && transition == 0L && player.mediaItemCount == 0) {
                    applyingCheckpoint = true
                    try {
                        player.setMediaItems(saved.items.map { item -> item.mediaItem() }, saved.index, saved.position)
                        player.repeatMode = saved.repeatMode
                        player.shuffleModeEnabled = saved.shuffle
                        player.playWhenReady = false
                    } finally {
                        applyingCheckpoint = false
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other failure leaves the service with an empty queue.
                Log.w("TNPlayer", "Saved playback queue is unavailable")
            } finally {
                // The final save runs only with a non-empty queue, because save() on an empty
                // player would clear the stored checkpoint.
                restoring = false; if (player.mediaItemCount > 0) save()
            }
        }
    }

    private fun updateTimers() {
        // Both runnables are removed first, so at most one of each is pending. They restart only
        // while playing, with the first periodic save 5 s later.
        handler.removeCallbacks(ticker); handler.removeCallbacks(loopTicker)
        if (session?.player?.isPlaying == true) {
            handler.postDelayed(ticker, 5_000)
            if (PlaybackPolicy.validLoop(loopA, loopB)) handler.post(loopTicker)
        }
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) { updateTimers(); save(); PlaybackWidget.render(this@MediaPlaybackService, session?.player) }
        override fun onPlaybackStateChanged(playbackState: Int) = save()
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { PlaybackWidget.render(this@MediaPlaybackService, session?.player) }
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = save()
        // Every transition bumps the version, cancels any pending history job and clears the loop.
        // A null item means the queue emptied, and the checkpoint is cleared only if an item was
        // there before.
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            val player = session?.player ?: return
            val version = ++transition
            historyRestore?.cancel()
            preparingHistory = false
            loopA = -1
            loopB = -1
            handler.removeCallbacks(loopTicker)
            val previous = previousId
            previousId = item?.mediaId
            if (item == null) {
                if (previous != null) persistence.save(null)
                return
            }
            if (applyingCheckpoint) return
            // Looks up resume history only for a different item arriving through a playlist change
            // at position 0, with the resume setting on.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED &&
                item.mediaId != previous &&
                player.currentPosition == 0L &&
                Settings(this@MediaPlaybackService).resume
            ) {
                preparingHistory = true
                historyRestore = scope.launch {
                    try {
                        val saved = persistence.historyFor(item.mediaId)
                        // Seeks only if this is still the latest transition, on the same item, and
                        // within its first second, so a seek the user made meanwhile is kept.
                        // resumePosition decides the target from the saved position and duration.
                        if (transition == version &&
                            player.currentMediaItem?.mediaId == item.mediaId &&
                            player.currentPosition < 1_000 && saved != null
                        ) {
                            player.seekTo(PlaybackPolicy.resumePosition(saved.position, saved.duration))
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        Log.w("TNPlayer", "Resume history is unavailable")
                    } finally {
                        // Only the latest transition's job clears the flag and saves; a replaced
                        // job leaves that to its successor.
                        if (transition == version) {
                            preparingHistory = false
                            save()
                        }
                    }
                }
            } else save()
        }
        override fun onRepeatModeChanged(repeatMode: Int) = save()
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = save()
        // Effects follow every new audio session the player creates.
        override fun onAudioSessionIdChanged(audioSessionId: Int) { effects.attach(audioSessionId) }
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            val previous = oldPosition.mediaItem
            // When a discontinuity leaves one item for another, the departed item's history is
            // recorded at its last position with duration 0. This is skipped during restore.
            if (!restoring && previous != null &&
                previous.mediaId != newPosition.mediaItem?.mediaId) {
                persistence.recordHistory(
                    History(previous.mediaId, previous.mediaMetadata.title?.toString() ?: "Media",
                        oldPosition.positionMs, 0,
                        mimeType = previous.mediaMetadata.extras?.getString("mime").orEmpty()))
            }
            save()
        }
    }

    private fun save() {
        // Skipped during restore or a pending history seek, so neither a half-restored queue nor
        // position 0 is written.
        if (restoring || preparingHistory) return
        val player = session?.player ?: return
        // With no current item, the stored checkpoint is cleared.
        val current = player.currentMediaItem ?: run { persistence.save(null); return }
        // ExoPlayer reports a new timeline before the item transition, so an item that
        // onMediaItemTransition has not seen yet is not saved at position 0 before its resume seek.
        if (current.mediaId != previousId) return
        val position = player.currentPosition.coerceAtLeast(0)
        persistence.recordHistory(History(current.mediaId,
            current.mediaMetadata.title?.toString() ?: "Media", position,
            if (player.duration != C.TIME_UNSET) player.duration else 0,
            mimeType = current.localConfiguration?.mimeType
                ?: current.mediaMetadata.extras?.getString("mime").orEmpty()))
        // Checkpoints at most the first 1_000 items. Each entry uses the item's URI, or its
        // mediaId when there is no local configuration, and takes its mime from the configuration
        // or the "mime" extra.
        val items = (0 until player.mediaItemCount.coerceAtMost(1_000)).map { index ->
            val item = player.getMediaItemAt(index)
            QueueEntry(
                item.localConfiguration?.uri?.toString() ?: item.mediaId,
                item.mediaMetadata.title?.toString() ?: "Media",
                item.localConfiguration?.mimeType
                    ?: item.mediaMetadata.extras?.getString("mime").orEmpty(),
            )
        }
        val index = player.currentMediaItemIndex
        // When the current index lies beyond the captured items, for example index 1_200 in a
        // 1_500-item queue, only history is written and the old checkpoint stays.
        if (index !in items.indices) return
        persistence.save(PlaybackCheckpoint(
            items, index,
            if (player.playbackState == Player.STATE_ENDED) 0 else position,
            player.repeatMode, player.shuffleModeEnabled))
    }

    /**
     * Every controller gets the same session; onConnect decides who may use it.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away stops the service only when playback is not meant to continue.
        if (session?.player?.playWhenReady != true) stopSelf()
    }
    override fun onDestroy() {
        // Saves while the session still exists, then drops timers and the history job. The
        // listener is removed before release so release-driven callbacks cannot save, and the
        // widget is rendered with no player.
        save()
        handler.removeCallbacksAndMessages(null)
        historyRestore?.cancel()
        session?.run { player.removeListener(listener); player.release(); release() }
        session = null; effects.release(); PlaybackWidget.render(this, null); scope.cancel(); super.onDestroy()
    }
}
