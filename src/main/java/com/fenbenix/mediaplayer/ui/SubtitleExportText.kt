/*
 * Renders captions as SRT text using their delayMs and ratePermille.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.subtitle.ExternalCaptions

internal fun ExternalCaptions.exportSrt(): String = document.srt(delayMs, ratePermille)
