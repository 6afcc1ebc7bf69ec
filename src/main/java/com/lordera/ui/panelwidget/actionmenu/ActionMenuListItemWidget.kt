/*
 * Builds a list item that shows only a title row, with its icon cleared and its title set empty
 * when created. It also keeps a per-instance map from view ids to child views.
 */
package com.lordera.ui.panelwidget.actionmenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import dji.ux.beta.core.base.panel.listitem.ListItemTitleWidget

class ActionMenuListItemWidget constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ListItemTitleWidget<Unit>(context, attrs, defStyleAttr, 0) {

    init {
        setListItemTitleIcon(null)
        setListItemTitle("")
    }

    private val viewCache = mutableMapOf<Int,View>()

    fun clearViews() {
        viewCache.clear()
    }

    /**
     * A cached view is returned without searching. On a miss, findViewById runs and only a
     * non-null result is stored, so an absent id is searched again on every call until clearViews
     * empties the map.
     */
    fun getCachedView(id: Int): View? {
        var view = viewCache.get(id)
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }

        return view
    }

    override fun reactToModelChanges() {}
    override fun onListItemClick() {}
    override fun getIdealDimensionRatioString(): String? {
        return null
    }
}
