/*
 * Asks the user to confirm sending the application logs, with an HTML-formatted explanation and
 * Send and Cancel buttons. Send runs the callback given at construction, and Cancel only closes
 * the dialog. When the dialog resumes, link handling is attached to its message text so that links
 * in the HTML respond to taps. A per-id view cache is cleared when the view is destroyed.
 */
package com.lordera.ui.widget.logsender

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * The sendLog callback runs when the user presses Send. A dialog that the system recreates has no
 * callback and closes itself; the user asks again.
 */
class UploadLogDialog (private val sendLog: (() -> Unit)? = null) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance gets the default null value, so this check is what tells it apart
        // from an instance built with a callback.
        if (sendLog == null) dismiss()
    }

    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() { viewCache.clear() }

    fun findCachedView(viewId: Int): View? {
        viewCache[viewId]?.let { return it }
        val found = view?.findViewById<View>(viewId) ?: return null
        viewCache[viewId] = found
        return found
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.run {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Upload log")
            builder.setMessage(Html.fromHtml("""
                <p>By clicking 'Send' current application logs are sent for aiding problem solving.</p>
                <p>This log does not contain any flight details.</p>
                """
                ))
            builder.setPositiveButton("Send") { _, _ ->
                sendLog?.invoke()
            }
            builder.setNegativeButton("Cancel") { _, _ -> }
            return builder.create()
        } ?: throw IllegalStateException("Null activity")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * This runs at resume, after the dialog has been created. The as? cast and the ?. call leave
     * the dialog untouched when it is not an AlertDialog or has no message view.
     */
    override fun onResume() {
        super.onResume()
        (dialog as? AlertDialog)?.run {
            val messageTextView = findViewById<TextView>(android.R.id.message)
            messageTextView?.movementMethod = LinkMovementMethod.getInstance();
        }
    }
}
