/*
 * Hands every transfer state from the activity's transfers to a TransferCollector bound to the
 * banner, label and progress bar, suspending for as long as that collection runs.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

class TransferBannerCollector(private val activity: MainActivity, private val transferBanner: LinearLayout, private val transferLabel: TextView, private val transferProgress: ProgressBar) {
    suspend operator fun invoke(scope: CoroutineScope): Nothing = activity.transfers.state
        .collect(TransferCollector(transferBanner, transferLabel, transferProgress, activity))
}
