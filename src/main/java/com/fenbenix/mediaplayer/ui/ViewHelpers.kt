/*
 * Small view helpers the screens share: dp converts density-independent pixels, button builds a
 * MaterialButton with a click action, readable gives text the theme's on-surface colour, and info
 * shows a message dialog with one OK button.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

@JvmName("dpFor")
fun dp(context: Context, value: Int): Int = context.dp(value)

fun Context.button(label: String, action: () -> Unit): MaterialButton =
    MaterialButton(this).apply { text = label; setOnClickListener { action() } }

@JvmName("buttonFor")
fun button(context: Context, label: String, action: () -> Unit): MaterialButton = context.button(label, action)

fun TextView.readable() {
    setTextColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface, Color.BLACK))
}

@JvmName("readableFor")
fun readable(view: TextView) = view.readable()

fun info(context: Context, title: String, message: String) {
    MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
}
