/*
 * Shows a plain alert with a title, a message and a Close button that only dismisses it. The
 * two-argument constructor stores both strings in the fragment arguments, the getters read them
 * back whenever the dialog is built, and the system uses the no-argument constructor when it
 * recreates the fragment. A per-id view lookup cache is emptied when the view is destroyed.
 */
package com.lordera.ui.widget.logsender

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

class MessageDialog() : DialogFragment() {
    // Kept in the arguments, so the dialog that the system recreates shows the same message
    constructor(title: String, msg: String) : this() {
        arguments = bundleOf("title" to title, "msg" to msg)
    }

    private val title get() = requireArguments().getString("title")
    private val msg get() = requireArguments().getString("msg")

    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() { viewCache.clear() }

    /**
     * Returns a view found earlier for this id, or else looks it up in the fragment's view and
     * remembers it. It returns null without caching when there is no view or no match, so a later
     * call searches again.
     */
    fun findCachedView(viewId: Int): View? {
        viewCache[viewId]?.let { return it }
        val found = view?.findViewById<View>(viewId) ?: return null
        viewCache[viewId] = found
        return found
    }

    /**
     * Needs an attached activity as the builder's context; without one it throws instead of
     * returning a dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.run {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setNegativeButton("Close") { _, _ -> }
            return builder.create()
        } ?: throw IllegalStateException("Null activity")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
