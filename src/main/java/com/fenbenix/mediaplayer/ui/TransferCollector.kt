/*
 * Renders transfer state into the banner views. When a state carries a notice, it also applies the
 * notice's side effects, acknowledges it and reports its message.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import kotlinx.coroutines.flow.FlowCollector

internal class TransferCollector(
    private val transferBanner: LinearLayout,
    private val transferLabel: TextView,
    private val transferProgress: ProgressBar,
    private val activity: MainActivity,
) : FlowCollector<TransferUi> {
    override suspend fun emit(state: TransferUi) {
            transferBanner.isVisible = state.running
            // Sizes use whole-KB integer division: bytes 5120 and total 10240 show "5 KB / 10 KB",
            // and 1500 bytes shows 1 KB. A total of 0 or less omits the second part.
            transferLabel.text = "${state.phase} · ${state.bytes / 1024} KB${if (state.total > 0) " / ${state.total / 1024} KB" else ""}"
            transferProgress.isIndeterminate = state.total <= 0
            // An unknown total leaves the bar indeterminate; otherwise 5120 of 10240 gives 50,
            // clamped to 0..100.
            if (state.total > 0) transferProgress.progress = (state.bytes * 100 / state.total).toInt().coerceIn(0, 100)
            state.notice?.let {
                if (state.clearClipboard) activity.clipboard = null
                if (activity.screen == Screen.FILES) activity.showFiles()
                activity.transfers.acknowledge()
                activity.info("File transfer", it)
            }
    }
}
