/*
 * Clears stored playback history, then empties the shown list only when the history screen still
 * uses the same adapter instance.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.playback.PlaybackPersistence

/** Clears playback history from a live history view and updates any still-current adapter. */
internal suspend fun clearHistoryAndRefresh(activity: MainActivity, historyAdapter: MediaAdapter) {
    PlaybackPersistence.get(activity).clearHistory()
    if (activity.screen == Screen.HISTORY && activity.adapter === historyAdapter) historyAdapter.submit(emptyList())
}
