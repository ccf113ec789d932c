/*
 * Returns the activity's default ViewModel factory whenever invoked, so it can be passed where a
 * factory-producing function is needed.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ThirdFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
