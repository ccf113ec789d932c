/*
 * Builds and shows a dialog for editing how the media library is displayed. Every chip row and
 * checkbox writes into a local copy of the LibraryDisplay, and a separate flag tracks whether
 * hidden media is shown. Two collapsible sections hold the field toggles and the advanced options.
 * The caller sees nothing until Done is pressed with a valid minimum duration; then the callback
 * receives the edited copy and the flag together. Cancel discards every change.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenbenix.mediaplayer.data.LibraryDisplay
import com.fenbenix.mediaplayer.data.MediaSort
import com.fenbenix.mediaplayer.data.MediaViewMode

fun Context.libraryViewDialog(
    initial: LibraryDisplay,
    hidden: Boolean,
    apply: (LibraryDisplay, Boolean) -> Unit,
) {
    // Each listener replaces draft with a copy, so later choices build on earlier ones and initial
    // is never changed. The lambdas capture this var, so Done reads the latest value.
    var draft = initial
    var showHidden = hidden
    val scroll = ScrollView(this)
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(12))
    }
    scroll.addView(box)

    heading(box, "View mode")
    // The enum ordinal is used as the selected index, and values()[it] maps a tapped index back.
    // This relies on the label list keeping enum order.
    choices(box, MediaViewMode.values().map { it.label }, draft.mode.ordinal) {
        draft = draft.copy(mode = MediaViewMode.values()[it])
    }
    heading(box, "Layout")
    // Index 1 means grid and 0 means list; for example, tapping "Grid" gives index 1 and sets grid
    // to true.
    choices(box, listOf("List", "Grid"), if (draft.grid) 1 else 0) { draft = draft.copy(grid = it == 1) }
    heading(box, "Sort")
    choices(box, MediaSort.values().map { it.label }, draft.sort.ordinal) {
        draft = draft.copy(sort = MediaSort.values()[it])
    }
    // This row has no heading of its own and sits under Sort; index 1 sets descending to true.
    choices(box, listOf("↑ Ascending", "↓ Descending"), if (draft.descending) 1 else 0) {
        draft = draft.copy(descending = it == 1)
    }
    val fields = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    // The section starts GONE, and each tap flips it between GONE and VISIBLE.
    box.addView(button("Fields ⌄") {
        fields.visibility = if (fields.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    })
    box.addView(fields)
    field(fields, "Duration", draft.duration) { draft = draft.copy(duration = it) }
    field(fields, "File size", draft.size) { draft = draft.copy(size = it) }
    field(fields, "Resolution", draft.resolution) { draft = draft.copy(resolution = it) }
    field(fields, "Folder path", draft.path) { draft = draft.copy(path = it) }
    field(fields, "Modified date", draft.date) { draft = draft.copy(date = it) }
    field(fields, "Playback status", draft.played) { draft = draft.copy(played = it) }
    field(fields, "Capture frame rate", draft.frameRate) { draft = draft.copy(frameRate = it) }
    field(fields, "Media type", draft.type) { draft = draft.copy(type = it) }

    val advanced = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    box.addView(button("Advanced ⌄") {
        advanced.visibility = if (advanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    })
    box.addView(advanced)
    // The hidden-media choice is kept outside draft and passed to apply as the second argument.
    field(advanced, "Show hidden indexed media / chosen-folder entries", showHidden) { showHidden = it }
    advanced.addView(TextView(this).apply {
        text = "Minimum duration"
        setPadding(0, dp(12), 0, 0)
    })
    // The minimum duration has no listener; it is parsed only when Done is pressed.
    val minimum = EditText(this).apply {
        setSingleLine()
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(draft.minimumSeconds.toString())
        hint = "Seconds (0–3600)"
        minHeight = dp(48)
        contentDescription = "Minimum duration in seconds"
    }
    advanced.addView(minimum)
    advanced.addView(TextView(this).apply {
        text = "Folders contain accessible indexed media only. Android may omit .nomedia and protected locations. Use Files → Choose folder for other provider storage.\n\nDate means last modified. Played time/status use this app's retained history (up to 200 items). Folder length/size are totals; date/played time use the newest member. Capture fps is Android's indexed capture rate, not a guaranteed encoded frame rate; unavailable values sort as zero."
        textSize = 13f
        setPadding(0, dp(12), 0, 0)
    })

    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle("View & layout").setView(scroll)
        .setNegativeButton("Cancel", null).setPositiveButton("Done", null).create()
    // A fresh click listener replaces the positive button's default, which would close the dialog
    // on any tap. The button exists only once the dialog is shown, hence the show listener.
    dialog.setOnShowListener {
        // Keep the dialog open until the minimum duration is valid.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val seconds = minimum.text.toString().toIntOrNull()
            // An empty field or out-of-range text such as "4000" fails, while "90" passes. On
            // failure the advanced section is opened so the error is visible, and the dialog stays
            // up.
            if (seconds == null || seconds !in 0..3600) {
                advanced.visibility = View.VISIBLE
                minimum.error = "Enter 0–3600 seconds"
                return@setOnClickListener
            }
            apply(draft.copy(minimumSeconds = seconds), showHidden)
            dialog.dismiss()
        }
    }
    dialog.show()
}

private fun Context.heading(box: LinearLayout, title: String) {
    box.addView(TextView(this).apply {
        readable()
        text = title
        textSize = 18f
        setPadding(0, dp(20), 0, dp(8))
        ViewCompat.setAccessibilityHeading(this, true)
    })
}

/**
 * Adds a row where exactly one chip is always checked and reports the chosen index. The action
 * runs only when a chip becomes checked, so the uncheck of the previous chip is ignored. Each
 * chip's initial state is set before its listener, so building the row calls nothing.
 */
private fun Context.choices(box: LinearLayout, labels: List<String>, selected: Int, action: (Int) -> Unit) {
    val group = ChipGroup(this).apply {
        isSingleSelection = true
        isSelectionRequired = true
        chipSpacingHorizontal = dp(6)
        chipSpacingVertical = dp(4)
    }
    labels.forEachIndexed { i, label ->
        group.addView(Chip(this).apply {
            // Each chip gets a unique id, because ChipGroup's single selection tracks chips by id.
            id = View.generateViewId()
            text = label
            textSize = 12f
            chipStartPadding = dp(4).toFloat()
            chipEndPadding = dp(4).toFloat()
            textStartPadding = dp(4).toFloat()
            textEndPadding = dp(4).toFloat()
            isCheckedIconVisible = false
            readable()
            isCheckable = true
            minHeight = dp(48)
            isChecked = i == selected
            setOnCheckedChangeListener { _, checked -> if (checked) action(i) }
        })
    }
    box.addView(group)
}

/**
 * Unlike choices, this reports both true and false; the initial state is set before the listener,
 * so there is no call at creation.
 */
private fun Context.field(parent: LinearLayout, title: String, checked: Boolean, action: (Boolean) -> Unit) {
    parent.addView(CheckBox(this).apply {
        text = title
        minHeight = dp(48)
        isChecked = checked
        setOnCheckedChangeListener { _, value -> action(value) }
    })
}
