/*
 * Supplies the activity's ViewModelStore on demand, reading it at each call.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
