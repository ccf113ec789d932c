/*
 * Names the app screens with their tab number, zero meaning no tab.
 */
package com.fenbenix.mediaplayer.ui

internal enum class Screen(val tab: Int) {
    VIDEOS(1), MUSIC(2), FILES(3),
    STREAMS(4), SETTINGS(5), FAVORITES(0),
    HISTORY(0), PLAYLIST(0), DOWNLOADS(0);

    companion object {
        /**
         * Zero is excluded, so forTab(0) gives VIDEOS, not FAVORITES; unknown tabs also give
         * VIDEOS.
         */
        fun forTab(tab: Int) =
            values().firstOrNull { it.tab == tab && tab != 0 } ?: VIDEOS

        fun restore(value: String) =
            values().firstOrNull { it.name == value } ?: VIDEOS
    }
}
