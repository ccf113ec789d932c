/*
 * Blocks up to ten seconds for a session reply and reports success.
 */
package com.fenbenix.mediaplayer.ui

import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit

internal fun isCaptionAccepted(result: ListenableFuture<SessionResult>): Boolean {
    // A slower reply throws TimeoutException rather than returning false.
    return result.get(10, TimeUnit.SECONDS).resultCode == SessionResult.RESULT_SUCCESS
}
