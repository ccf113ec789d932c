/*
 * Stores the app's user settings in one private SharedPreferences file. Each setting is a typed
 * property: its getter reads a key with a default, and its setter writes it back asynchronously
 * with apply(). Several integer settings are clamped to fixed ranges on both read and write, so
 * out-of-range stored values never leave this class. Library display options are spread across
 * many keys and combined into one LibraryDisplay value, and the shortcut set is stored as a
 * comma-joined list of enum names. backupValues exports settings into a map keyed by the
 * preference names, and restoreValues writes such a map back in one synchronous commit.
 */
package com.fenbenix.mediaplayer.data

import android.content.Context

class Settings(context: Context) {
    /**
     * Android returns the same SharedPreferences instance for a given file name within a process,
     * so every Settings object shares this state. Each apply() updates memory at once and writes
     * to disk in the background.
     */
    private val prefs = context.getSharedPreferences("tplayer", Context.MODE_PRIVATE)

    var theme: Int
        get() = prefs.getInt("theme", -1)
        set(value) = prefs.edit().putInt("theme", value).apply()

    /**
     * Clamped on both sides: setting 7 stores 2, and a stored -3 (restoreValues does not clamp) is
     * read back as 0.
     */
    var decoderPreference: Int
        get() = prefs.getInt("decoderPreference", 0).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("decoderPreference", value.coerceIn(0, 2)).apply()

    var autoPip: Boolean
        get() = prefs.getBoolean("autoPip", true)
        set(value) = prefs.edit().putBoolean("autoPip", value).apply()

    var resume: Boolean
        get() = prefs.getBoolean("resume", true)
        set(value) = prefs.edit().putBoolean("resume", value).apply()

    var hidden: Boolean
        get() = prefs.getBoolean("hidden", false)
        set(value) = prefs.edit().putBoolean("hidden", value).apply()

    /**
     * Stored as a Long, so a restored value for this key must also be a Long, because getLong
     * throws ClassCastException when it finds an Int under the key.
     */
    var seekMs: Long
        get() = prefs.getLong("seekMs", 10_000L)
        set(value) = prefs.edit().putLong("seekMs", value).apply()

    /**
     * Assigning null passes null to putString, which SharedPreferences treats as removing the key,
     * so the getter returns null again.
     */
    var tree: String?
        get() = prefs.getString("tree", null)
        set(value) = prefs.edit().putString("tree", value).apply()

    var gestureVolumeRight: Boolean
        get() = prefs.getBoolean("gestureVolumeRight", false)
        set(value) = prefs.edit().putBoolean("gestureVolumeRight", value).apply()

    var doubleTapPlayPause: Boolean
        get() = prefs.getBoolean("doubleTapPlayPause", false)
        set(value) = prefs.edit().putBoolean("doubleTapPlayPause", value).apply()

    var showPlayerClock: Boolean
        get() = prefs.getBoolean("showPlayerClock", false)
        set(value) = prefs.edit().putBoolean("showPlayerClock", value).apply()

    var showPlayerBattery: Boolean
        get() = prefs.getBoolean("showPlayerBattery", false)
        set(value) = prefs.edit().putBoolean("showPlayerBattery", value).apply()

    var showRemainingTime: Boolean
        get() = prefs.getBoolean("showRemainingTime", false)
        set(value) = prefs.edit().putBoolean("showRemainingTime", value).apply()

    var gestures: Boolean
        get() = prefs.getBoolean("gestures", true)
        set(value) = prefs.edit().putBoolean("gestures", value).apply()

    var amoled: Boolean
        get() = prefs.getBoolean("amoled", false)
        set(value) = prefs.edit().putBoolean("amoled", value).apply()

    var embeddedSubtitleStyles: Boolean
        get() = prefs.getBoolean("embeddedSubtitleStyles", true)
        set(value) = prefs.edit().putBoolean("embeddedSubtitleStyles", value).apply()

    var subtitleSize: Int
        get() = prefs.getInt("subtitleSize", 1).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("subtitleSize", value.coerceIn(0, 2)).apply()

    var subtitleFont: Int
        get() = prefs.getInt("subtitleFont", 0).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("subtitleFont", value.coerceIn(0, 2)).apply()

    var subtitleColor: Int
        get() = prefs.getInt("subtitleColor", -1)
        set(value) = prefs.edit().putInt("subtitleColor", value).apply()

    var subtitleBackground: Boolean
        get() = prefs.getBoolean("subtitleBackground", true)
        set(value) = prefs.edit().putBoolean("subtitleBackground", value).apply()

    /**
     * Has a wider range than the other clamped settings: the default is 8, and values are limited
     * to 0 through 35.
     */
    var subtitlePosition: Int
        get() = prefs.getInt("subtitlePosition", 8).coerceIn(0, 35)
        set(value) = prefs.edit().putInt("subtitlePosition", value.coerceIn(0, 35)).apply()

    var aspectRatio: Int
        get() = prefs.getInt("aspectRatio", 0).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("aspectRatio", value.coerceIn(0, 2)).apply()

    var eqEnabled: Boolean
        get() = prefs.getBoolean("eqEnabled", false)
        set(value) = prefs.edit().putBoolean("eqEnabled", value).apply()

    /**
     * The elvis fallback only narrows the platform type, so callers always get a String, which is
     * empty when nothing was saved.
     */
    var eqLevels: String
        get() = prefs.getString("eqLevels", "") ?: ""
        set(value) = prefs.edit().putString("eqLevels", value).apply()

    /**
     * This value and virtualizer are both clamped to 0..1000 on read and write.
     */
    var bass: Int
        get() = prefs.getInt("bass", 0).coerceIn(0, 1000)
        set(value) = prefs.edit().putInt("bass", value.coerceIn(0, 1000)).apply()

    var virtualizer: Int
        get() = prefs.getInt("virtualizer", 0).coerceIn(0, 1000)
        set(value) = prefs.edit().putInt("virtualizer", value.coerceIn(0, 1000)).apply()

    /**
     * The getter rebuilds the value from thirteen keys, so every read creates a new
     * LibraryDisplay. Mode and sort are stored as enum ordinals and read back by indexing values()
     * with the ordinal clamped to 0..2 and 0..9, so a stored mode of 5 becomes index 2. The setter
     * writes every key through one editor, so a single apply() saves the whole group, and it
     * clamps minimumSeconds to 0..3600 just as the getter does.
     */
    var libraryDisplay: LibraryDisplay
        get() = LibraryDisplay(
            mode = MediaViewMode.values()[prefs.getInt("libraryMode", 2).coerceIn(0, 2)],
            grid = prefs.getBoolean("libraryGrid", false),
            sort = MediaSort.values()[prefs.getInt("librarySort", 0).coerceIn(0, 9)],
            descending = prefs.getBoolean("libraryDescending", false),
            duration = prefs.getBoolean("fieldDuration", true),
            size = prefs.getBoolean("fieldSize", true),
            resolution = prefs.getBoolean("fieldResolution", false),
            path = prefs.getBoolean("fieldPath", false),
            date = prefs.getBoolean("fieldDate", false),
            played = prefs.getBoolean("fieldPlayed", false),
            frameRate = prefs.getBoolean("fieldFrameRate", false),
            type = prefs.getBoolean("fieldType", false),
            minimumSeconds = prefs.getInt("minimumSeconds", 0).coerceIn(0, 3600),
        )
        set(value) = prefs.edit()
            .putInt("libraryMode", value.mode.ordinal)
            .putBoolean("libraryGrid", value.grid)
            .putInt("librarySort", value.sort.ordinal)
            .putBoolean("libraryDescending", value.descending)
            .putBoolean("fieldDuration", value.duration)
            .putBoolean("fieldSize", value.size)
            .putBoolean("fieldResolution", value.resolution)
            .putBoolean("fieldPath", value.path)
            .putBoolean("fieldDate", value.date)
            .putBoolean("fieldPlayed", value.played)
            .putBoolean("fieldFrameRate", value.frameRate)
            .putBoolean("fieldType", value.type)
            .putInt("minimumSeconds", value.minimumSeconds.coerceIn(0, 3600))
            .apply()

    var backgroundPlayback: Boolean
        get() = prefs.getBoolean("backgroundPlayback", true)
        set(value) = prefs.edit().putBoolean("backgroundPlayback", value).apply()

    var videoDisplay: Boolean
        get() = prefs.getBoolean("videoDisplay", true)
        set(value) = prefs.edit().putBoolean("videoDisplay", value).apply()

    var showPlayerShortcuts: Boolean
        get() = prefs.getBoolean("showPlayerShortcuts", true)
        set(value) = prefs.edit().putBoolean("showPlayerShortcuts", value).apply()

    var mirror: Boolean
        get() = prefs.getBoolean("mirror", false)
        set(value) = prefs.edit().putBoolean("mirror", value).apply()

    var verticalFlip: Boolean
        get() = prefs.getBoolean("verticalFlip", false)
        set(value) = prefs.edit().putBoolean("verticalFlip", value).apply()

    var playerNight: Boolean
        get() = prefs.getBoolean("playerNight", false)
        set(value) = prefs.edit().putBoolean("playerNight", value).apply()

    var playerOrientation: Int
        get() = prefs.getInt("playerOrientation", 0).coerceIn(0, 2)
        set(value) = prefs.edit().putInt("playerOrientation", value.coerceIn(0, 2)).apply()

    /**
     * A missing key yields the five default shortcuts. A stored empty string splits into one empty
     * token that matches no enum name, so it reads as an empty set. Clearing all shortcuts
     * therefore persists as empty rather than reverting to the defaults. Unknown names in the
     * stored list are dropped by mapNotNull.
     */
    var playerShortcuts: Set<PlayerShortcut>
        get() = prefs.getString("playerShortcuts", null)
            ?.split(',')
            ?.mapNotNull { key -> PlayerShortcut.values().firstOrNull { it.name == key } }
            ?.toSet()
            ?: setOf(
                PlayerShortcut.ROTATION,
                PlayerShortcut.SPEED,
                PlayerShortcut.BACKGROUND,
                PlayerShortcut.EQUALIZER,
                PlayerShortcut.AB,
            )
        set(value) {
            // Iterates the enum rather than the set, so names are stored in declaration order and
            // the same set always produces the same string.
            prefs.edit().putString(
                "playerShortcuts",
                PlayerShortcut.values()
                    .filter(value::contains)
                    .joinToString(",") { it.name },
            ).apply()
        }

    /**
     * Reads through the getters, so the exported values are the clamped and defaulted ones rather
     * than the raw stored ones. The keys match the preference names, so restoreValues can write
     * them straight back. libraryDisplay is rebuilt for each of its entries. tree, eqEnabled,
     * eqLevels, bass and virtualizer are not included.
     */
    fun backupValues(): Map<String, Any> = mapOf(
        "decoderPreference" to decoderPreference,
        "theme" to theme,
        "gestureVolumeRight" to gestureVolumeRight,
        "doubleTapPlayPause" to doubleTapPlayPause,
        "showPlayerClock" to showPlayerClock,
        "showPlayerBattery" to showPlayerBattery,
        "showRemainingTime" to showRemainingTime,
        "autoPip" to autoPip,
        "resume" to resume,
        "hidden" to hidden,
        "seekMs" to seekMs,
        "gestures" to gestures,
        "amoled" to amoled,
        "embeddedSubtitleStyles" to embeddedSubtitleStyles,
        "subtitleSize" to subtitleSize,
        "subtitleFont" to subtitleFont,
        "subtitleColor" to subtitleColor,
        "subtitleBackground" to subtitleBackground,
        "subtitlePosition" to subtitlePosition,
        "aspectRatio" to aspectRatio,
        "libraryMode" to libraryDisplay.mode.ordinal,
        "libraryGrid" to libraryDisplay.grid,
        "librarySort" to libraryDisplay.sort.ordinal,
        "libraryDescending" to libraryDisplay.descending,
        "fieldDuration" to libraryDisplay.duration,
        "fieldSize" to libraryDisplay.size,
        "fieldResolution" to libraryDisplay.resolution,
        "fieldPath" to libraryDisplay.path,
        "fieldDate" to libraryDisplay.date,
        "fieldPlayed" to libraryDisplay.played,
        "fieldFrameRate" to libraryDisplay.frameRate,
        "fieldType" to libraryDisplay.type,
        "minimumSeconds" to libraryDisplay.minimumSeconds,
        "backgroundPlayback" to backgroundPlayback,
        "videoDisplay" to videoDisplay,
        "showPlayerShortcuts" to showPlayerShortcuts,
        "mirror" to mirror,
        "verticalFlip" to verticalFlip,
        "playerNight" to playerNight,
        "playerOrientation" to playerOrientation,
        "playerShortcuts" to playerShortcuts.joinToString(",") { it.name },
    )

    /**
     * Dispatches on each value's runtime type. Booleans, Ints and Longs are written as given,
     * Strings only under playerShortcuts, and anything else, such as a Double, is skipped. Nothing
     * is clamped here; the getters clamp values when they are read.
     */
    fun restoreValues(values: Map<String, Any>) {
        // A single editor collects every write so that all of them are committed together.
        val editor = prefs.edit()
        values.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is String -> if (key == "playerShortcuts") editor.putString(key, value)
            }
        }
        // commit() writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException carrying this message.
        check(editor.commit()) { "Collections restored, but preferences could not be saved." }
    }
}
