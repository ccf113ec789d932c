/*
 * Returns the activity's default ViewModel factory each time it is invoked, wherever a factory
 * producer is expected.
 */
package com.fenbenix.mediaplayer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class FirstFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
