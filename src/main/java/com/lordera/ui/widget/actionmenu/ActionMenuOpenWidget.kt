/*
 * Icon button that shows a settings drawable and forwards each click to an optional callback.
 * Clicks arrive as UIState values on the base class's uiUpdateStateProcessor and are observed on
 * the Android main thread. handleUiState passes on only WidgetClicked, calling stateChangeCallback
 * with null.
 */
package com.lordera.ui.widget.actionmenu

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.lordera.airhud.dji.m2.R
import dji.ux.beta.core.base.widget.IconButtonWidget
import dji.ux.beta.core.communication.OnStateChangeCallback
import dji.ux.beta.core.extension.ViewExtensions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

open class ActionMenuOpenWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):IconButtonWidget<Any>(context, attrs, defStyleAttr) {
    /**
     * Read only by init, so assigning a new drawable later does not change the shown image by
     * itself.
     */
    var icon:Drawable = ViewExtensions.getDrawable(this, R.drawable.ic_settings_white_24dp)
     /**
      * When null, clicks are dropped.
      */
     var stateChangeCallback: OnStateChangeCallback<Any>? = null

    init{
        ViewExtensions.setImageDrawable(foregroundImageView, icon)
    }

    override fun reactToModelChanges() {
        //Delegate our events
        addReaction(uiUpdateStateProcessor.observeOn(AndroidSchedulers.mainThread()).subscribe { handleUiState(it) })
    }

    override fun checkAndUpdateIconColor() {
        //Nop
    }

    private fun handleUiState(uiState: UIState) {
        //Emit Clicked State directly to calling object
        when(uiState){
            is UIState.WidgetClicked->{
                stateChangeCallback?.onStateChange(null)
            }
        }
    }
}
