/*
 * Builds the "Me" settings screen as a view tree and returns it inside a ScrollView. settingsHub
 * fills one vertical LinearLayout in a fixed order: heading, subtitle, a card holding a grid of
 * tiles, a card holding a list of rows, and a footer line. Each HubAction's title, detail, icon
 * and optional action drive its content, its accessibility text and its click handling. hubCard
 * wraps both groups in the same rounded card. Colors are read once from the Material theme and
 * shared by every view.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.google.android.material.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

/**
 * The "Me" tab: a header, the actions as tiles (icon above title) and a list
 * of rows, each group in its own card.
 */
fun Context.settingsHub(
    tiles: List<HubAction>,
    rows: List<HubAction>,
): ScrollView {
    val context = this
    // Theme colors have fallbacks for when the attribute is absent; primary tints every icon, and
    // surface fills both cards.
    val surface = MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE)
    val primary = MaterialColors.getColor(context, R.attr.colorPrimary, Color.BLUE)
    val scroll = ScrollView(context).apply {
        // Layers primary at 4% opacity over surface, so the page background is slightly tinted and
        // the cards stand out against it.
        setBackgroundColor(MaterialColors.layer(surface, primary, 0.04f))
    }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(8), context.dp(16), context.dp(8), context.dp(20))
    }
    // A ScrollView holds a single child, so every other view is added to root instead.
    scroll.addView(root)
    root.addView(TextView(context).apply {
        readable()
        text = "Me"
        textSize = 32f
        setTypeface(typeface, Typeface.BOLD)
        setPadding(context.dp(8), 0, 0, context.dp(6))
        // Marks the title as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(this, true)
    })
    root.addView(TextView(context).apply {
        readable()
        text = "Make it yours"
        textSize = 16f
        alpha = 0.7f
        setPadding(context.dp(8), 0, 0, context.dp(20))
    })

    // Feature tiles: icon above title.
    val grid = GridLayout(context).apply {
        // Uses three columns from 300dp of screen width upward, otherwise two. The loop below
        // reads columnCount again when placing tiles, so it must be set first.
        columnCount = if (resources.configuration.screenWidthDp >= 300) 3 else 2
        setPadding(context.dp(6), context.dp(12), context.dp(6), context.dp(12))
    }
    tiles.forEachIndexed { i, t ->
        val tile = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = context.dp(116)
            setPadding(context.dp(4), context.dp(12), context.dp(4), context.dp(12))
            // Only tiles with an action take focus and clicks; the others stay inert and are
            // dimmed further down.
            isFocusable = t.action != null
            isClickable = t.action != null
            // One description covers the whole tile, and the icon is hidden from accessibility so
            // it isn't read twice. With an empty detail the text ends in ", ".
            contentDescription = "${t.title}, ${t.detail}"
            t.action?.let { action -> setOnClickListener { action() } }
        }
        tile.addView(ImageView(context).apply {
            setImageResource(t.icon)
            imageTintList = ColorStateList.valueOf(primary)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(context.dp(36), context.dp(36)))
        tile.addView(TextView(context).apply {
            readable()
            text = t.title
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, context.dp(12), 0, 0)
            maxLines = 2
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // An empty detail adds no second line, so the tile shows only the title.
        if (t.detail.isNotEmpty()) tile.addView(TextView(context).apply {
            readable()
            text = t.detail
            textSize = 11f
            gravity = Gravity.CENTER
            alpha = 0.65f
            maxLines = 2
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (t.action == null) tile.alpha = 0.65f // no action: visibly inert
        // The grid position comes from the index: with 3 columns, tile 4 lands in row 1, column 1.
        // Width 0 plus a column weight of 1 shares the grid width equally among the columns.
        grid.addView(tile, GridLayout.LayoutParams(
            GridLayout.spec(i / grid.columnCount),
            GridLayout.spec(i % grid.columnCount, 1f),
        ).apply { width = 0; height = ViewGroup.LayoutParams.WRAP_CONTENT })
    }
    // No params are passed here because hubCard sets its own LinearLayout params.
    root.addView(hubCard(context, surface, grid))

    // Rows: icon, title + detail, chevron.
    val rowsBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    rows.forEach { r ->
        rowsBox.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dp(76)
            setPadding(context.dp(18), context.dp(14), context.dp(12), context.dp(14))
            // Every row is focusable and clickable; a click runs the action only when one is set.
            isFocusable = true
            isClickable = true
            contentDescription = "${r.title}, ${r.detail}"
            setOnClickListener { r.action?.invoke() }
            addView(ImageView(context).apply {
                setImageResource(r.icon)
                imageTintList = ColorStateList.valueOf(primary)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(context.dp(30), context.dp(30)).apply {
                marginEnd = context.dp(18)
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    readable()
                    text = r.title; textSize = 18f
                })
                if (r.detail.isNotEmpty()) addView(TextView(context).apply {
                    readable()
                    text = r.detail; textSize = 12f; alpha = 0.65f
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                readable()
                text = "›"; textSize = 26f; alpha = 0.6f
                // The chevron is decorative, so it is hidden from screen readers.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        })
    }
    root.addView(hubCard(context, surface, rowsBox))

    root.addView(TextView(context).apply {
        readable()
        text = "TN-Player 1.0.0 · Your media, your device"
        textSize = 12f
        alpha = 0.65f
        gravity = Gravity.CENTER
        setPadding(0, context.dp(12), 0, context.dp(12))
    })
    return scroll
}

private fun hubCard(context: Context, surface: Int, child: View): MaterialCardView =
    MaterialCardView(context).apply {
        // dp results are converted with toFloat because radius and elevation take Float values.
        radius = context.dp(20).toFloat()
        cardElevation = context.dp(1).toFloat()
        setCardBackgroundColor(surface)
        addView(child)
        // These are LinearLayout params because the card always goes into root, a vertical
        // LinearLayout; the bottom margin spaces the cards apart.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = context.dp(16) }
    }
