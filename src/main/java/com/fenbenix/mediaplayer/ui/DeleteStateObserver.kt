/*
 * Collects the activity's deletion state flow into a DeleteStateCollector bound to the delete
 * banner, label and cancel button, and suspends while collection runs.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope

class DeleteStateObserver(private val activity: MainActivity, private val deleteBanner: LinearLayout, private val deleteLabel: TextView, private val cancelDelete: MaterialButton) {
    suspend operator fun invoke(scope: CoroutineScope): Nothing = activity.deletions.state
        .collect(DeleteStateCollector(deleteBanner, deleteLabel, cancelDelete, activity))
}
