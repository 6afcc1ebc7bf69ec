/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.SmartListModel): only the members this app calls. */
package dji.ux.beta.core.base.panel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import dji.common.product.Model
import dji.keysdk.ProductKey
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Chooses and creates the widgets of a list panel, and tells them of the product's connection and model.
 */
abstract class SmartListModel @JvmOverloads constructor(
    protected val context: Context,
    attrs: AttributeSet? = null,
    private val excludedItems: Set<String>? = null,
) {
    abstract val registeredWidgetIDList: List<String>
    abstract val defaultActiveWidgetSet: Set<String>

    private var connection: Disposable? = null

    val activeWidgets: List<View> by lazy {
        registeredWidgetIDList
            .filter { it in defaultActiveWidgetSet && excludedItems?.contains(it) != true }
            .map { createWidget(it) }
    }

    protected abstract fun createWidget(widgetID: String): View
    protected abstract fun inSetUp()
    protected abstract fun inCleanUp()
    protected abstract fun onProductConnectionChanged(isConnected: Boolean)
    protected abstract fun onAircraftModelChanged(model: Model)

    fun setUp() {
        inSetUp()
        connection = DJISDKModel.getInstance().addListener(ProductKey.create(ProductKey.CONNECTION), this)
            .observeOn(SchedulerProvider.ui())
            .subscribe { connected ->
                onProductConnectionChanged(connected as Boolean)
                DJISDKManager.getInstance().product?.model?.let { onAircraftModelChanged(it) }
            }
    }

    fun cleanUp() {
        connection?.dispose()
        connection = null
        inCleanUp()
    }
}
