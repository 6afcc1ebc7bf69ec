package com.lordera.ui.widget.fpvoverride

import android.content.Context
import android.util.AttributeSet
import dji.ux.beta.core.widget.fpv.FPVWidget

/**
 * The main screen's video view: shows a video source of the aircraft and the name of its camera.
 */
class FPVOverrideWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FPVWidget(context, attrs)
