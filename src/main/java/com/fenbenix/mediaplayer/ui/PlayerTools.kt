/*
 * Builds and shows a bottom sheet of playback tools: a heading, a grid with one tappable item per
 * tool, two switches and two buttons. Tapping a tool or the customise button stores that action
 * and dismisses the sheet, and the dismiss listener runs the stored action afterwards. The
 * switches report their new value straight away and leave the sheet open. The sheet is opened
 * fully expanded at a fixed share of the screen height.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch

internal fun Context.playerTools(
    tools: List<PlayerTool>,
    videoDisplay: Boolean,
    shortcuts: Boolean,
    changeVideo: (Boolean) -> Unit,
    changeShortcuts: (Boolean) -> Unit,
    customize: () -> Unit
) {
    // Declared before it is assigned because activate refers to it; every click that reaches
    // activate happens after the dialog is built.
    lateinit var dialog: BottomSheetDialog
    // Stays null unless activate ran, so closing by swipe, back or the close button runs nothing.
    var nextAction: (() -> Unit)? = null
    // Runs the chosen action only after the sheet has been dismissed.
    fun activate(action: () -> Unit) {
        nextAction = action
        dialog.dismiss()
    }
    dialog = BottomSheetDialog(this).apply {
        // Fires on every dismissal, so a stored action runs once the sheet is gone, whatever
        // closed it.
        setOnDismissListener { nextAction?.invoke() }
    }
    val scroll = ScrollView(this).apply { setBackgroundColor(Color.rgb(14, 20, 29)) }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(16))
    }
    scroll.addView(box)
    box.addView(
        TextView(this).apply {
            text = "Playback tools"
            textSize = 22f
            setTextColor(Color.WHITE)
            setPadding(dp(8), 0, 0, dp(12))
        }
    )

    val grid = android.widget.GridLayout(this).apply {
        // Columns follow the screen width in dp: 420 gives 4, 360 gives 3, 600 or more gives 5.
        columnCount = when {
            resources.configuration.screenWidthDp >= 600 -> 5
            resources.configuration.screenWidthDp >= 380 -> 4
            else -> 3
        }
    }
    for ((index, tool) in tools.withIndex()) {
        val item = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = dp(100)
            setPadding(dp(4), dp(8), dp(4), dp(8))
            isClickable = true
            isFocusable = true
            // The item carries the description while its icon and label are hidden from
            // accessibility, so each tool is announced once.
            contentDescription = tool.title
            setOnClickListener { activate(tool.action) }
        }
        item.addView(
            android.widget.ImageView(this).apply {
                setImageResource(tool.icon)
                imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(30), dp(30))
        )
        item.addView(
            TextView(this).apply {
                text = tool.title
                textSize = 13f
                maxLines = 2
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setPadding(0, dp(10), 0, 0)
                // The label gets the same listener, so taps on the text also go through activate.
                setOnClickListener { activate(tool.action) }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(
                android.widget.GridLayout.LayoutParams.MATCH_PARENT,
                android.widget.GridLayout.LayoutParams.WRAP_CONTENT
            )
        )
        grid.addView(
            item,
            android.widget.GridLayout.LayoutParams(
                android.widget.GridLayout.spec(index / grid.columnCount),
                android.widget.GridLayout.spec(index % grid.columnCount, 1f)
            ).apply {
                // Zero width lets the column weight decide each item's width.
                width = 0
                height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT
            }
        )
    }
    box.addView(grid)

    fun toggle(label: String, checked: Boolean, change: (Boolean) -> Unit) {
        box.addView(
            MaterialSwitch(this).apply {
                text = label
                textOn = ""
                textOff = ""
                showText = false
                setTextColor(Color.WHITE)
                minHeight = dp(56)
                // The checked state is set before the listener is attached, so the starting value
                // does not call change.
                isChecked = checked
                setOnCheckedChangeListener { _, value -> change(value) }
            }
        )
    }
    toggle("Video display", videoDisplay, changeVideo)
    toggle("Show shortcuts", shortcuts, changeShortcuts)
    // Routed through activate so customise runs only after the sheet has closed.
    box.addView(button("Customise items") { activate(customize) })
    box.addView(button("Close tools") { dialog.dismiss() })
    dialog.setContentView(scroll)
    // The sheet container only exists after setContentView; if it is not found, the sheet keeps
    // its default size and state.
    dialog.findViewById<FrameLayout>(
        com.google.android.material.R.id.design_bottom_sheet
    )?.let { sheet ->
        sheet.layoutParams = sheet.layoutParams.apply {
            // For example, a 2000 px tall display gives a 1640 px sheet.
            height = (resources.displayMetrics.heightPixels * 0.82f).toInt()
        }
        BottomSheetBehavior.from(sheet).apply {
            // With collapsing skipped, dragging down dismisses the sheet instead of leaving it
            // half open.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
    dialog.show()
}
