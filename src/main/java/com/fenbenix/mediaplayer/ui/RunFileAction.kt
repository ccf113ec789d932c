/*
 * Wraps a plain callback so it can be run as a suspending action.
 */
package com.fenbenix.mediaplayer.ui

import kotlinx.coroutines.CoroutineScope

class RunFileAction(private val action: () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) = action()
}
