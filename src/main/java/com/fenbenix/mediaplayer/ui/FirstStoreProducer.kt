/*
 * Returns the activity's ViewModelStore when invoked, so ViewModels are kept in this activity's
 * store.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class FirstStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
