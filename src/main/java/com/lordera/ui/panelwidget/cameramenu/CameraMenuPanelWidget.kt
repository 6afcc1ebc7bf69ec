/*
 * Shows the camera settings list panel, whose rows come from a CameraMenuWidgetList model
 * installed at construction. It keeps an id-to-view lookup cache and toggles its own visibility
 * whenever a state-change callback arrives.
 */
package com.lordera.ui.panelwidget.cameramenu

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import dji.ux.beta.core.base.panel.ListPanelWidget
import dji.ux.beta.core.base.panel.PanelWidgetConfiguration
import dji.ux.beta.core.base.panel.PanelWidgetType
import dji.ux.beta.core.communication.OnStateChangeCallback
import dji.ux.beta.core.extension.toggleVisibility

class CameraMenuPanelWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    configuration: PanelWidgetConfiguration = PanelWidgetConfiguration(context, PanelWidgetType.LIST, true, true, "Camera settings")
) : ListPanelWidget<Any>(context, attrs, defStyleAttr, configuration), OnStateChangeCallback<Any?> {

    private val viewCache = mutableMapOf<Int,View>()

    /**
     * The model is set once at construction, and its registered ids decide which rows the panel
     * can show.
     */
    init {
        setSmartListModel(
            CameraMenuWidgetList(context, attrs)
        )
    }

    fun clearViews() {
        viewCache.clear()
    }

    /**
     * A hit skips findViewById. An id with no matching view is never stored, so it is looked up
     * again each time.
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

    override fun initPanelWidget(context: Context, attrs: AttributeSet?, defStyleAttr: Int, widgetConfiguration: PanelWidgetConfiguration?) {
        // Nothing to do
    }

    override fun reactToModelChanges() {
    }

    override fun onSmartListModelCreated() {
    }

    /**
     * The state value is ignored, and each call only logs and toggles the panel's visibility.
     */
    override fun onStateChange(state: Any?) {
        Log.d("al.VideoMode", "onStateChange")
        toggleVisibility()
    }
}
