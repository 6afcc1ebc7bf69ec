/*
 * Shows a list of icon drawable resource ids in a RecyclerView and tracks one selected row, which
 * gets a dark grey background while the others are black. setData swaps the list and redraws all
 * rows. Each row's view holder handles taps: it turns the tapped position into a
 * GeneralSettingsTab through fromValue, reports it to the caller, then moves the selection and
 * redraws. Because positions map straight to tab values, the list order must follow the tab
 * values, and a position with no matching tab makes fromValue throw.
 */
package com.lordera.ui.widget.generalsettings

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lordera.airhud.dji.m2.R

class GeneralSettingsIconListAdapter(
    private val onItemClicked: (GeneralSettingsTab) -> Unit
) : RecyclerView.Adapter<GeneralSettingsIconListAdapter.IconViewHolder>() {

    /**
     * Starts at 0, so the first row shows as selected before any tap, and setData does not reset
     * it.
     */
    var selectedPosition = 0
    private var items: List<Int> = ArrayList<Int>(0)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        // Bind data
        holder.bindIcon(items[position])
        val colorSelected = Color.DKGRAY
        val colorUnselected = Color.BLACK
        holder.itemView.setBackgroundColor(if (selectedPosition == position) colorSelected else colorUnselected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.general_settings_icon_list_item, parent, false)

        return IconViewHolder(view) {
            onItemClicked(GeneralSettingsTab.fromValue(it))
        }
    }

    fun setData(items: List<Int>) {
        this.items = items
        // Every row is rebound because the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    fun getData(): List<Int> {
        return this.items
    }

    inner class IconViewHolder(
        private val iconView: View,
        onItemClicked: (position: Int) -> Unit
    ) :
        RecyclerView.ViewHolder(iconView) {

        init {
            iconView.setOnClickListener {
                // A tap before the rebind's layout has no position yet
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The callback runs before the selection moves, so during it selectedPosition
                // still holds the previous row.
                onItemClicked(adapterPosition)
                selectedPosition = adapterPosition
                // A whole-list redraw clears the old highlight and paints the new one.
                notifyDataSetChanged()

            }
        }

        fun bindIcon(icon: Int) {
            val imageView: ImageView =
                (iconView as ConstraintLayout).getViewById(R.id.general_settings_icons_list_label) as ImageView
            imageView.setImageResource(icon)
        }

        fun getRootView(): View {
            return iconView;
        }
    }
}
