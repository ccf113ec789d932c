/*
 * Shows library items as list or grid rows built in code, with a text filter, Glide thumbnails and
 * optional multi-selection backed by a FileSelection. submit stores the full list and reapplies
 * the current query, and filter derives the visible rows from it, so binding only ever reads the
 * filtered rows. Taps, long presses and the options button go to the click and more callbacks,
 * except for selectable items, which toggle instead; each toggle redraws every row and then calls
 * selected.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.fenbenix.mediaplayer.R
import com.fenbenix.mediaplayer.data.FileSelection
import com.fenbenix.mediaplayer.data.LibraryItem

class MediaAdapter(
    private val click: (LibraryItem) -> Unit,
    private val more: (LibraryItem) -> Unit,
    private val grid: Boolean = false,
    private val selection: FileSelection? = null,
    private val selected: (() -> Unit)? = null
) : RecyclerView.Adapter<MediaAdapter.Holder>() {
    private var all = listOf<LibraryItem>()
    /**
     * Filtered subset of all that the adapter binds; recomputed on every submit or filter call.
     */
    private var rows = listOf<LibraryItem>()
    /**
     * Last filter text, kept so that submit reapplies it to newly supplied items.
     */
    private var query = ""

    fun submit(items: List<LibraryItem>) { all = items; filter(query) }

    fun filter(value: String) {
        query = value
        // Case-insensitive match on title or detail, so the query "mov" keeps an item titled
        // "Movie" and also one whose detail contains "MOV".
        rows = all.filter { it.title.contains(value, true) || it.detail.contains(value, true) }
        notifyDataSetChanged()
    }

    /**
     * Excludes indexed folders and rows whose detail reads Folder, the same rule as canSelect in
     * onBindViewHolder; only rows passing the current filter are returned.
     */
    fun selectable(): List<LibraryItem> = rows.filter { it.indexedFolder == null && it.detail != "Folder" }
    fun refreshSelection() = notifyDataSetChanged()

    class Holder(
        row: LinearLayout,
        val title: TextView,
        val detail: TextView,
        val menu: MaterialButton,
        val image: ImageView,
        val check: CheckBox
    ) : RecyclerView.ViewHolder(row)

    /**
     * Builds a row of checkbox, thumbnail, title and detail labels, then the options button; in
     * grid mode the row stacks vertically.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = if (grid) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 76)
            setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8))
            isFocusable = true
        }
        val check = CheckBox(context).apply { minWidth = dp(context, 48); minHeight = dp(context, 48) }
        row.addView(check, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // -1 is MATCH_PARENT, so grid images span the cell at 110dp tall, while list images are a
        // fixed 64 by 56dp with a 12dp gap after them.
        val imageSize = LinearLayout.LayoutParams(if (grid) -1 else dp(context, 64), dp(context, if (grid) 110 else 56))
        if (!grid) imageSize.marginEnd = dp(context, 12)
        row.addView(image, imageSize)
        val labels = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val titleView = TextView(context).apply { textSize = 16f; maxLines = 2; readable(this) }
        val detailView = TextView(context).apply { textSize = 12f; alpha = .7f; readable(this) }
        labels.addView(titleView); labels.addView(detailView)
        // In list mode a zero width with weight 1 lets the labels take the space left between the
        // image and the button.
        row.addView(labels, if (grid) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
        // The click handler is left empty here; onBindViewHolder sets the real one for each bound
        // item.
        val btn = button(context, "⋮") { }.apply { minWidth = dp(context, 48); readable(this); backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT) }
        row.addView(btn, LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)))
        return Holder(row, titleView, detailView, btn, image, check)
    }

    override fun getItemCount() = rows.size
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = rows[position]
        holder.title.text = item.title
        holder.detail.text = item.detail
        // Indexed folder rows get no options button.
        holder.menu.visibility = if (item.indexedFolder == null) View.VISIBLE else View.GONE
        holder.detail.maxLines = if (grid) 4 else 3
        holder.detail.ellipsize = TextUtils.TruncateAt.END
        holder.itemView.contentDescription = "${item.title}, ${item.detail}"
        // Only content and file URIs count as local; a URI with no scheme yields null and is not
        // local.
        val scheme = Uri.parse(item.uri).scheme
        val local = scheme in setOf("content", "file")
        // Local videos without artwork use their own frame as a thumbnail
        val artwork = item.artworkUri ?: item.uri.takeIf { local && item.mimeType.startsWith("video/") }
        // Clearing first cancels any load left from the item this recycled holder showed before,
        // so an old image cannot land on the new row.
        Glide.with(holder.image).clear(holder.image)
        if (artwork != null) {
            // Decodes at 96 by 72dp; the play icon shows while loading and also if the load fails.
            Glide.with(holder.image).load(Uri.parse(artwork)).override(dp(holder.itemView.context, 96), dp(holder.itemView.context, 72)).centerCrop()
                .placeholder(android.R.drawable.ic_media_play)
                .error(android.R.drawable.ic_media_play)
                .into(holder.image)
        } else holder.image.setImageResource(if (item.indexedFolder != null || item.detail == "Folder") R.drawable.ic_folder else android.R.drawable.ic_media_play)
        val canSelect = selection != null && item.indexedFolder == null && item.detail != "Folder"
        // The listener is removed before isChecked is set, so restoring a recycled box's state
        // does not fire toggle for the new item.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.visibility = if (canSelect && selection?.active == true) View.VISIBLE else View.GONE
        holder.check.isChecked = selection?.contains(item.uri) == true
        holder.check.contentDescription = "Select ${item.title}"
        holder.check.setOnCheckedChangeListener { _, _ -> toggle(item, holder) }
        holder.itemView.isActivated = selection?.contains(item.uri) == true
        // While selection is active, tapping a selectable item toggles it; otherwise the tap goes
        // to click.
        holder.itemView.setOnClickListener { if (canSelect && selection?.active == true) toggle(item, holder) else click(item) }
        // A long press toggles selectable items even when selection is not active, and returns
        // true to consume the event.
        holder.itemView.setOnLongClickListener { if (canSelect) toggle(item, holder) else more(item); true }
        holder.menu.contentDescription = "Options for ${item.title}"
        holder.menu.setOnClickListener { more(item) }
    }
    /**
     * If FileSelection.toggle throws IllegalArgumentException, its message is passed to info under
     * the title Selection, and neither the redraw nor selected runs.
     */
    private fun toggle(item: LibraryItem, holder: Holder) {
        try { selection?.toggle(item); notifyDataSetChanged(); selected?.invoke() }
        catch (error: IllegalArgumentException) { info(holder.itemView.context, "Selection", error.message.orEmpty()) }
    }

    /**
     * Releases the Glide request and image of a row leaving the screen before its holder is
     * reused.
     */
    override fun onViewRecycled(holder: Holder) { Glide.with(holder.image.context.applicationContext).clear(holder.image); super.onViewRecycled(holder) }
}
