/*
 * Lists the player's toggles and actions with their display labels, and the order of declaration
 * fixes each constant's ordinal and its place in entries.
 */
package com.fenbenix.mediaplayer.data

/** User-visible player controls. */
enum class PlayerShortcut(val label: String) {
    ROTATION("Screen rotation"), SPEED("Playback speed"), BACKGROUND("Background play"),
    MUTE("Mute"), EQUALIZER("Equalizer"), EFFECTS("Audio effects"), SLEEP("Sleep timer"),
    LOOP("Loop"), SHUFFLE("Shuffle"), AB("A–B repeat"), NIGHT("Night display"),
    SCREENSHOT("Screenshot"), MIRROR("Mirror mode"), FLIP("Vertical flip")
}
