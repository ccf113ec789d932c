/*
 * The player's tools and dialogs: the tools sheet with one tool per chosen shortcut, the session
 * commands (equalizer and audio effects, sleep timer, A–B repeat, decoder), the screenshot and the
 * subtitle menu. A command the service refuses is shown, never ignored.
 */
package com.fenbenix.mediaplayer.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.fenbenix.mediaplayer.data.PlayerShortcut
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One icon per PlayerShortcut, in declaration order. */
private val icons = intArrayOf(
    android.R.drawable.ic_menu_rotate, android.R.drawable.ic_media_ff, android.R.drawable.ic_media_play,
    android.R.drawable.ic_lock_silent_mode, android.R.drawable.ic_menu_manage, android.R.drawable.ic_menu_preferences,
    android.R.drawable.ic_lock_idle_alarm, android.R.drawable.ic_menu_revert, android.R.drawable.ic_menu_sort_by_size,
    android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_camera,
    android.R.drawable.ic_menu_always_landscape_portrait, android.R.drawable.ic_menu_crop,
)
/**
 * Speed choices for the SPEED tool. The dialog checks the entry equal to the current speed, and a
 * speed not in this list leaves no entry checked.
 */
private val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Sleep timer choices in minutes. Index 0 is labelled Off but is still sent to the service as 0
 * minutes.
 */
private val sleepMinutes = longArrayOf(0, 15, 30, 60, 90)

/**
 * Walks PlayerShortcut in declaration order and keeps only the shortcuts in
 * settings.playerShortcuts, so the sheet's order never follows the saved set's order. Each icon is
 * picked from icons by ordinal, and each action calls runTool with its shortcut.
 */
internal fun PlayerActivity.tools(): List<PlayerTool> =
    PlayerShortcut.values().filter { it in settings.playerShortcuts }.map { PlayerTool(it.label, icons[it.ordinal]) { runTool(it) } }

/**
 * The two toggle callbacks write the new value to settings before calling applySettings, so the
 * change shows at once. The trailing action opens customiseTools.
 */
internal fun PlayerActivity.showTools() = playerTools(
    tools(), settings.videoDisplay, settings.showPlayerShortcuts,
    { settings.videoDisplay = it; applySettings() },
    { settings.showPlayerShortcuts = it; applySettings() },
) { customiseTools() }

/**
 * Without a connected controller, every tool does nothing.
 */
private fun PlayerActivity.runTool(tool: PlayerShortcut) {
    val player = controller ?: return
    when (tool) {
        PlayerShortcut.ROTATION -> {
            // Cycles 0, 1, 2 and back to 0, and the same index picks the spoken label. From 2, the
            // next tap gives (2 + 1) % 3 = 0, which is automatic.
            settings.playerOrientation = (settings.playerOrientation + 1) % 3
            applySettings()
            say(listOf("Rotation: automatic", "Rotation: landscape", "Rotation: portrait")[settings.playerOrientation])
        }
        // indexOfFirst returns -1 when the current speed matches none of the choices, so the list
        // opens with nothing checked.
        PlayerShortcut.SPEED -> choose("Playback speed", speeds.map { "${it}×" }, speeds.indexOfFirst { it == player.playbackParameters.speed }) {
            player.setPlaybackSpeed(speeds[it])
        }
        PlayerShortcut.BACKGROUND -> {
            settings.backgroundPlayback = !settings.backgroundPlayback
            say(if (settings.backgroundPlayback) "Background play on" else "Background play off")
        }
        PlayerShortcut.MUTE -> {
            // Toggles between silence and full volume rather than restoring an earlier level. Any
            // volume above 0, such as 0.4, becomes 0, and 0 becomes 1.
            player.volume = if (player.volume > 0f) 0f else 1f
            say(if (player.volume == 0f) "Muted" else "Sound on")
        }
        PlayerShortcut.EQUALIZER -> equalizerDialog()
        PlayerShortcut.EFFECTS -> effectsDialog()
        // Opened with -1, so no entry is checked. The picked index maps to minutes, and the spoken
        // confirmation waits for the service's success reply.
        PlayerShortcut.SLEEP -> choose("Sleep timer", sleepMinutes.map { if (it == 0L) "Off" else "$it minutes" }, -1) { index ->
            command("SLEEP_TIMER", bundleOf("minutes" to sleepMinutes[index])) {
                say(if (index == 0) "Sleep timer off" else "Pausing in ${sleepMinutes[index]} minutes")
            }
        }
        PlayerShortcut.LOOP -> {
            // Player repeat modes off, one and all are 0, 1 and 2, so adding 1 modulo 3 steps
            // through them in that order. The value read back then indexes the matching label.
            player.repeatMode = (player.repeatMode + 1) % 3
            say(listOf("Loop off", "Loop this item", "Loop the queue")[player.repeatMode])
        }
        PlayerShortcut.SHUFFLE -> {
            player.shuffleModeEnabled = !player.shuffleModeEnabled
            say(if (player.shuffleModeEnabled) "Shuffle on" else "Shuffle off")
        }
        PlayerShortcut.AB -> abRepeat(player)
        // Night, mirror and flip only invert a stored setting and rely on applySettings to show
        // the result.
        PlayerShortcut.NIGHT -> { settings.playerNight = !settings.playerNight; applySettings() }
        PlayerShortcut.SCREENSHOT -> screenshot()
        PlayerShortcut.MIRROR -> { settings.mirror = !settings.mirror; applySettings() }
        PlayerShortcut.FLIP -> { settings.verticalFlip = !settings.verticalFlip; applySettings() }
    }
}

/**
 * Opens a checklist seeded from the saved shortcuts. Ticks change only the local array; Save
 * stores the ticked shortcuts as a set and calls applySettings, while Cancel leaves settings
 * untouched.
 */
private fun PlayerActivity.customiseTools() {
    val all = PlayerShortcut.values()
    val chosen = BooleanArray(all.size) { all[it] in settings.playerShortcuts }
    MaterialAlertDialogBuilder(this)
        .setTitle("Customise items")
        .setMultiChoiceItems(all.map { it.label }.toTypedArray(), chosen) { _, index, on -> chosen[index] = on }
        .setPositiveButton("Save") { _, _ ->
            settings.playerShortcuts = all.filterIndexed { index, _ -> chosen[index] }.toSet()
            applySettings()
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * Single-choice list that closes on the first tap and passes the tapped index to pick. checked is
 * the preselected index, or -1 for none.
 */
private fun PlayerActivity.choose(heading: String, labels: List<String>, checked: Int, pick: (Int) -> Unit) {
    MaterialAlertDialogBuilder(this)
        .setTitle(heading)
        .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, index -> dialog.dismiss(); pick(index) }
        .setNegativeButton("Cancel", null)
        .show()
}

/** Sends a custom session command; done gets the reply's extras, a refusal is shown. */
internal fun PlayerActivity.command(action: String, args: Bundle, done: (Bundle) -> Unit) {
    // With no controller, the command is dropped and neither done nor an error message runs.
    val player = controller ?: return
    // The custom action carries empty extras; the arguments travel as the call's separate bundle.
    val reply = player.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
    // The listener runs on the main thread, so done and the dialogs may touch views.
    reply.addListener({
        // A failed or cancelled future becomes null and falls through to the generic refusal
        // message.
        val result = try { reply.get() } catch (_: Exception) { null }
        when (result?.resultCode) {
            SessionResult.RESULT_SUCCESS -> done(result.extras)
            SessionError.ERROR_BAD_VALUE -> info(this, "Not applied", "The player did not accept this value.")
            SessionError.ERROR_NOT_SUPPORTED -> info(this, "Not available", "This device does not support it.")
            else -> info(this, "Not applied", "The player refused this request.")
        }
    }, ContextCompat.getMainExecutor(this))
}

/** First tap sets A, the second sets B and starts the loop, the third clears it. */
private fun PlayerActivity.abRepeat(player: MediaController) {
    // Step 0 only records A locally; the service hears nothing until B. At step 1, a tap at 25000
    // ms after A was set at 10000 ms sends a = 10000, b = 25000. abStep becomes 2 only on success,
    // so after a refusal the next tap sends a new B with the same A. Any other step sends -1 for
    // both points and resets to 0 only if the service accepts.
    when (abStep) {
        0 -> { loopA = player.currentPosition; abStep = 1; say("A–B repeat: point A set") }
        1 -> command("SET_LOOP", bundleOf("a" to loopA, "b" to player.currentPosition)) { abStep = 2; say("A–B repeat on") }
        else -> command("SET_LOOP", bundleOf("a" to -1L, "b" to -1L)) { abStep = 0; loopA = -1; say("A–B repeat off") }
    }
}

/**
 * Preselects the stored decoder preference as the checked index and sends the picked index, 0, 1
 * or 2, as mode. "Decoder changed" appears only when the service accepts.
 */
internal fun PlayerActivity.decoderDialog() =
    choose("Decoder", listOf("Automatic", "Prefer hardware", "Prefer software"), settings.decoderPreference) { mode ->
        command("DECODER_PREFERENCE", bundleOf("mode" to mode)) { say("Decoder changed") }
    }

/** The AUDIO_EFFECTS_SET bundle; an effect the device lacks must be sent off. */
private fun effectArgs(state: Bundle, enabled: Boolean, levels: IntArray, bass: Int, virtualizer: Int) = bundleOf(
    "enabled" to (enabled && state.getBoolean("eq")),
    "levels" to if (state.getBoolean("eq")) levels else IntArray(0),
    "bassStrength" to if (state.getBoolean("bass")) bass else 0,
    "virtualizerStrength" to if (state.getBoolean("virtualizer")) virtualizer else 0,
)

/**
 * Wraps the column in a ScrollView so long band lists stay reachable. apply runs only when Apply
 * is pressed.
 */
private fun PlayerActivity.panel(heading: String, box: LinearLayout, apply: () -> Unit) {
    MaterialAlertDialogBuilder(this)
        .setTitle(heading)
        .setView(ScrollView(this).apply { addView(box) })
        .setPositiveButton("Apply") { _, _ -> apply() }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * Adds a caption above the slider and returns the SeekBar so callers can read its progress later.
 * A SeekBar runs from 0 to max, so callers shift signed ranges to start at 0.
 */
private fun PlayerActivity.slider(box: LinearLayout, label: String, max: Int, value: Int): SeekBar {
    box.addView(TextView(this).apply { text = label; readable() })
    return SeekBar(this).apply { this.max = max; progress = value; contentDescription = label }.also { box.addView(it) }
}

/**
 * Vertical column with 24 dp side padding and 8 dp top padding, shared by both effect dialogs.
 */
private fun PlayerActivity.column() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(24), dp(8), dp(24), 0)
}

/**
 * Asks the service for the current effect state first and builds the dialog from the reply, so the
 * controls start at the values set now.
 */
internal fun PlayerActivity.equalizerDialog() = command("AUDIO_EFFECTS_STATE", Bundle.EMPTY) { state ->
    if (!state.getBoolean("eq")) return@command info(this, "Equalizer", "This device has no equalizer for this audio.")
    // Levels are shifted by the minimum so that slider 0 is the lowest level. With min -1500 and
    // max 1500, a band's slider max is 3000; a level of 300 shows as progress 1800 and is sent
    // back as 1800 + (-1500) = 300.
    val low = state.getInt("min")
    // Missing arrays become empty, which yields a dialog with the switch and no band sliders.
    val frequencies = state.getIntArray("frequencies") ?: IntArray(0)
    val levels = state.getIntArray("levels") ?: IntArray(0)
    val box = column()
    val enabled = MaterialSwitch(this).apply { text = "Equalizer on"; isChecked = state.getBoolean("enabled") }
    box.addView(enabled)
    val bands = frequencies.indices.map { slider(box, "${frequencies[it]} Hz", state.getInt("max") - low, levels[it] - low) }
    box.addView(button("Flat") { setBandProgress(bands, low) })
    panel("Equalizer", box) {
        // Bass and virtualizer strengths are passed through from the state unchanged, so applying
        // the equalizer keeps them as they were.
        val args = effectArgs(state, enabled.isChecked, bands.map { it.progress + low }.toIntArray(), state.getInt("bassStrength"), state.getInt("virtualizerStrength"))
        command("AUDIO_EFFECTS_SET", args) { say("Equalizer applied") }
    }
}

/**
 * Opens only when bass boost or virtualizer exists. A missing effect's slider is disabled, and
 * effectArgs sends 0 for it regardless of the slider.
 */
internal fun PlayerActivity.effectsDialog() = command("AUDIO_EFFECTS_STATE", Bundle.EMPTY) { state ->
    if (!state.getBoolean("bass") && !state.getBoolean("virtualizer")) return@command info(this, "Audio effects", "This device has no bass boost or virtualizer for this audio.")
    val box = column()
    val bass = slider(box, "Bass boost", 1000, state.getInt("bassStrength")).apply { isEnabled = state.getBoolean("bass") }
    val virtualizer = slider(box, "Virtualizer", 1000, state.getInt("virtualizerStrength")).apply { isEnabled = state.getBoolean("virtualizer") }
    panel("Audio effects", box) {
        // The equalizer switch and levels are resent exactly as read from the state, so this
        // dialog changes only the two strengths.
        val args = effectArgs(state, state.getBoolean("enabled"), state.getIntArray("levels") ?: IntArray(0), bass.progress, virtualizer.progress)
        command("AUDIO_EFFECTS_SET", args) { say("Audio effects applied") }
    }
}

/** Copies the video surface's frame into ui.screenshot, kept while the user picks where to save it. */
internal fun PlayerActivity.screenshot() {
    // Needs the video shown and laid out, since createBitmap throws on a zero width or height.
    if (!settings.videoDisplay || video.width == 0 || video.height == 0) return info(this, "Screenshot", "No video is showing.")
    // PixelCopy scales the surface into this bitmap, so the shot has the view's size.
    val frame = Bitmap.createBitmap(video.width, video.height, Bitmap.Config.ARGB_8888)
    // The result arrives on the main looper. The frame is stored in ui.screenshot before the save
    // picker opens, so it is there when the picker returns.
    PixelCopy.request(video, frame, { result ->
        if (result != PixelCopy.SUCCESS) return@request info(this, "Screenshot", "The video frame could not be copied.")
        ui.screenshot = frame
        saveShot.launch("TN-Player-screenshot.png")
    }, Handler(Looper.getMainLooper()))
}

internal fun PlayerActivity.subtitleMenu() {
    val player = controller ?: return
    // Captions are read once, so the caption-only entries depend on whether subtitles were loaded
    // when the menu opened.
    val captions = ui.captions
    // Labels and actions share one list, so the index the dialog reports picks the matching
    // action.
    val entries = mutableListOf<Pair<String, () -> Unit>>()
    entries += "Import subtitle file" to {
        // Records the current item's id in ui before the picker launches, since the picked file
        // comes back later through pickSubtitle. The id is null when no item is loaded.
        ui.pendingSubtitleMediaId = player.currentMediaItem?.mediaId
        pickSubtitle.launch(arrayOf("*/*"))
    }
    entries += "Subtitle tracks" to { trackDialog(C.TRACK_TYPE_TEXT) }
    if (captions != null) {
        entries += "Delay and speed" to { adjustCaptions() }
        entries += "Previous line" to { jumpCue(player, -1) }
        entries += "Next line" to { jumpCue(player, 1) }
        // The label shows the setting as it was when the menu opened; a tap flips it.
        entries += "Swipe moves subtitles: ${if (ui.subtitleGestures) "on" else "off"}" to { ui.subtitleGestures = !ui.subtitleGestures }
        // ui.captions is read again at tap time, and the export is skipped if subtitles were
        // removed in the meantime.
        entries += "Export adjusted SRT" to { act { exportSubtitles(ui.captions ?: return@act) } }
        entries += "Remove subtitles" to {
            act {
                val item = player.currentMediaItem ?: return@act
                // The entry is removed on the IO dispatcher; captions are cleared and redrawn only
                // after that call returns.
                withContext(Dispatchers.IO) { removeCaptionEntry(this@subtitleMenu, item) }
                ui.captions = null
                renderCaptions()
            }
        }
    }
    MaterialAlertDialogBuilder(this)
        .setTitle("Subtitles")
        .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
        .show()
}

/**
 * direction is -1 for the earlier cue and 1 for the later one. The current delay and rate are
 * passed so the target follows the adjusted timings. The player seeks only when adjacent returns a
 * position.
 */
private fun PlayerActivity.jumpCue(player: Player, direction: Int) {
    val captions = ui.captions ?: return
    captions.document.adjacent(player.currentPosition, direction, captions.delayMs, captions.ratePermille)?.let(player::seekTo)
}

private fun PlayerActivity.adjustCaptions() {
    val shown = TextView(this).apply { readable(); textSize = 16f }
    // Rereads ui.captions on every call, so the line reflects what shiftCaptions stored. A delay
    // of 1500 ms with a rate of 1000 reads "Delay +1.5 s · speed 100.0%".
    fun show() {
        val captions = ui.captions ?: return
        shown.text = "Delay %+.1f s · speed %.1f%%".format(captions.delayMs / 1000.0, captions.ratePermille / 10.0)
    }
    // Each step has one non-zero part, and that part picks the label: -100 ms reads "-0.1 s" and a
    // rate of 10 reads "+1.0%". Each tap applies the change at once and refreshes the line.
    fun change(delay: Long, rate: Int) = button(if (delay != 0L) "%+.1f s".format(delay / 1000.0) else "%+.1f%%".format(rate / 10.0)) {
        shiftCaptions(delay, rate)
        show()
    }
    show()
    val box = column().apply {
        addView(shown)
        // The first row shifts the delay by -1, -0.1, +0.1 and +1 s; the second row changes the
        // rate by 10 per mille in each direction.
        listOf(listOf(-1000L to 0, -100L to 0, 100L to 0, 1000L to 0), listOf(0L to -10, 0L to 10)).forEach { line ->
            addView(LinearLayout(this@adjustCaptions).apply { line.forEach { (delay, rate) -> addView(change(delay, rate)) } })
        }
    }
    // The buttons have already applied every change, so Done only closes the dialog.
    MaterialAlertDialogBuilder(this).setTitle("Subtitle delay and speed").setView(box).setPositiveButton("Done", null).show()
}
