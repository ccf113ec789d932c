/*
 * Hands out the activity's ViewModelStore on demand, reading the property each time it is invoked.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
