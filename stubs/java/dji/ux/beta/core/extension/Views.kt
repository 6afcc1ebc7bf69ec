/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.extension.Views): only the members this app calls. */
package dji.ux.beta.core.extension

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes


fun View.getDrawable(@DrawableRes id: Int): Drawable = ViewExtensions.getDrawable(this, id)

fun View.showLongToast(text: String?) = ViewExtensions.showLongToast(this, text)

fun View.toggleVisibility() = ViewExtensions.toggleVisibility(this)
