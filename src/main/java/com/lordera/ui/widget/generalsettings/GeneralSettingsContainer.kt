/*
 * A ConstraintLayout that also acts as a state-change listener, and each state it is told of
 * toggles its own visibility, whatever the state value is.
 */
package com.lordera.ui.widget.generalsettings

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dji.ux.beta.core.communication.OnStateChangeCallback
import dji.ux.beta.core.extension.toggleVisibility

class GeneralSettingsContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), OnStateChangeCallback<Any?> {
    override fun onStateChange(state: Any?) {
        // The state argument is ignored, so two calls in a row bring the view back to where it
        // started.
        this.toggleVisibility()
    }
}
