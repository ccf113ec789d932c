/*
 * Turns each deletion state into banner visibility, progress text and the cancel button's enabled
 * state. It launches the Android approval step once per undispatched round, and it shows a final
 * notice after updating the selection.
 */
package com.fenbenix.mediaplayer.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.IntentSenderRequest

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.flow.FlowCollector

class DeleteStateCollector(
    private val deleteBanner: LinearLayout,
    private val deleteLabel: TextView,
    private val cancelDelete: MaterialButton,
    private val activity: MainActivity
) : FlowCollector<DeleteUi> {
    override suspend fun emit(state: DeleteUi) {
        deleteBanner.visibility = if (state.running) View.VISIBLE else View.GONE
        deleteLabel.text = "Deleting ${state.done} / ${state.total}${if (state.sender != null || state.permission) " · Waiting for Android approval" else ""}"
        // Cancel is disabled while approval is pending, whether that is a consent sender or the
        // legacy write permission.
        cancelDelete.isEnabled = state.sender == null && !state.permission
        if (state.running && !state.dispatched) {
            // The permission path takes precedence, so a state with both a sender and permission
            // launches only the permission request.
            if (state.permission) {
                // Marked dispatched before launching, so that a re-emitted state with dispatched
                // set does not start a second request.
                activity.deletions.dispatched()
                activity.legacyWrite.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                state.sender?.let { sender ->
                    activity.deletions.dispatched()
                    try {
                        activity.deleteConsent.launch(IntentSenderRequest.Builder(sender).build())
                    } catch (e: Exception) {
                        // A failed consent launch is reported back to deletions rather than
                        // propagating out of emit.
                        activity.deletions.launchFailed()
                    }
                }
            }
        }
        // Removed entries leave the selection before the acknowledgement, and the screen is
        // re-rendered only when content exists.
        state.notice?.let { notice ->
            activity.browser.selection.remove(state.removed)
            activity.deletions.acknowledge()
            if (activity.content != null) activity.renderScreen()
            info(activity, "File deletion", notice)
        }
    }
}
