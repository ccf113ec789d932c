/*
 * Yields the CreationExtras used to create a ViewModel, preferring the supplied producer and
 * falling back to the activity's default extras when none was given.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        extrasProducer?.let { return it() }
        return activity.defaultViewModelCreationExtras
    }
}
