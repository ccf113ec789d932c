/*
 * Sets every band slider to -low, so low -1500 gives progress 1500.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.SeekBar

internal fun setBandProgress(bands: List<SeekBar>, low: Int) =
    bands.forEach { it.progress = -low }
