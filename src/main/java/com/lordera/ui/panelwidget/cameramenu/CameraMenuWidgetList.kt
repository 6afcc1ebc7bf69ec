/*
 * Defines the panel's list model with a single row id, video mode selection, which is built as a
 * VideoModeListItemWidget. Every registered id is active by default. A nested enum maps ids to
 * rows by string or by number, and the setup, cleanup, aircraft and connection hooks do nothing.
 */
package com.lordera.ui.panelwidget.cameramenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.lordera.ui.widget.videomenu.VideoModeListItemWidget
import dji.common.product.Model
import dji.ux.beta.core.base.panel.SmartListModel

open class CameraMenuWidgetList @JvmOverloads constructor(
    context: Context,
    private val attributes: AttributeSet? = null,
    blacklist: Set<String>? = null
) : SmartListModel(context, attributes, blacklist) {

    /**
     * Computed on first access and then reused, and defaultActiveWidgetSet is derived from this
     * list.
     */
    override val registeredWidgetIDList: List<String> by lazy {
        listOf(CameraMenuListItem.VIDEO_MODE_SELECTION.widgetID)
    }

    protected override fun createWidget(widgetID: String): View {
        // An id matching no enum entry makes from return null, which falls through to the else
        // branch and throws.
        var view = when (CameraMenuListItem.from(widgetID)) {
            CameraMenuListItem.VIDEO_MODE_SELECTION -> VideoModeListItemWidget(context, attributes)
            else -> throw IllegalStateException("The WidgetID ($widgetID) is not recognized.")
        }

        return view;
    }

    override val defaultActiveWidgetSet: Set<String> by lazy { registeredWidgetIDList.toSet() }

    override fun inSetUp() {}
    override fun onAircraftModelChanged(model: Model) {}
    override fun inCleanUp() {}
    override fun onProductConnectionChanged(isConnected: Boolean) {}

    enum class CameraMenuListItem(
        val widgetID: String, val value: Int
    ) {

        VIDEO_MODE_SELECTION("video_mode_selection", 1);

        companion object CameraMenuListItemLookup {
            @JvmStatic
            fun from(value: Int): CameraMenuListItem? {
                // Does a linear search over all entries and returns the first match, so from(1)
                // gives VIDEO_MODE_SELECTION and from(2) gives null.
                return values().firstOrNull { it.value == value }
            }

            @JvmStatic
            fun from(widgetID: String): CameraMenuListItem? {
                return values().firstOrNull { it.widgetID == widgetID }
            }
        }
    }
}
