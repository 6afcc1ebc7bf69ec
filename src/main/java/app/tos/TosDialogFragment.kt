package app.tos

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.lordera.airhud.dji.m2.R
import com.lordera.app.ToSResult
import dji.ux.beta.core.extension.ViewExtensions

// Terms of service dialog. Shows the terms from the bundled HTML asset and reports whether the
// user accepted or declined them to the listener.
class TosDialogFragment(parent: ResultListener? = null) : DialogFragment() {

    fun interface ResultListener {
        fun onResult(resultCode: ToSResult)
    }

    var listener: ResultListener? = parent

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A dialog that the system recreates reports to the activity it is attached to
        if (listener == null) listener = context as? ResultListener
    }
    
    private val viewCache = mutableMapOf<Int, View?>()
    
    lateinit var tosTextView : TextView
    
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun getCachedView(id: Int): View? {
        // Only found views are cached, and this is null before the view exists. The cache is
        // cleared in onDestroyView so views of a destroyed hierarchy are not returned.
        return viewCache[id] ?: this.view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    fun createDialog(): AlertDialog {
        val inflater = this.requireActivity().layoutInflater
        val builder = AlertDialog.Builder(activity)
        val view = inflater.inflate(R.layout.dialog_terms_of_service, null)
        tosTextView = view.findViewById<TextView>(R.id.tosTextView)
        val asset = builder.context.assets.open("TermsOfService.html")
        // Set the text from html
        tosTextView.text = HtmlCompat.fromHtml(asset.use { it.readBytes() }.toString(Charsets.UTF_8), 0)
        // But still enable scrolling
        tosTextView.movementMethod = ScrollingMovementMethod()
        builder.setView(view)
        builder.setTitle("Welcome to AirHUD")
        builder.setPositiveButton(R.string.accept_tos, ::onAcceptClicked)
        builder.setNegativeButton(R.string.decline_tos, ::onDeclineClicked)
        isCancelable = false // Force user to choose to agree or not: don't allow tapping away.
        return builder.create()
    }

    /**
     * Nothing is reported when listener is null.
     */
    private fun onAcceptClicked(dialog: DialogInterface?, which: Int) {
        listener?.onResult(ToSResult.TOS_ACCEPTED)
    }
    private fun onDeclineClicked(dialog: DialogInterface?, which: Int) {
        listener?.onResult(ToSResult.TOS_REJECTED)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails early when detached, since createDialog needs the activity for its inflater and
        // builder.
        if (activity == null) {
            throw IllegalStateException("Null activity")
        }
        return createDialog()
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        // The dialog exists once onCreateDialog has run. The standard message only lends its size
        // and color, and INVISIBLE keeps its space.
        val styleDialogMessage = dialog!!.findViewById<TextView>(android.R.id.message)
        val textSize = styleDialogMessage.textSize
        styleDialogMessage.visibility = View.INVISIBLE
        // Copy the look of the standard dialog message onto the custom message view
        val restoreDialogMessage = dialog.findViewById<TextView>(R.id.tosMessage)
        // textSize is in pixels, so the PX unit keeps it unchanged: 32px set as sp at scale 2
        // would render at 64px.
        restoreDialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        ViewExtensions.setTextColor(
            restoreDialogMessage,
            styleDialogMessage.currentTextColor
        )
        val styleRoot = styleDialogMessage.parent as LinearLayout
        val restoreInRoot = restoreDialogMessage.parent as LinearLayout
        // Both parents must be LinearLayout or these casts throw. The custom container takes the
        // layout params of the standard one.
        restoreInRoot.layoutParams = styleRoot.layoutParams
    }

    override fun onResume() {
        super.onResume()
    }
}
