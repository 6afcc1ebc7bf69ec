/*
 * A fragment that only inflates a fixed layout, with no logic or saved state, and newInstance is a
 * plain factory for it.
 */
package com.lordera.ui.widget.generalsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lordera.airhud.dji.m2.R

class GeneralSettingsActionsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_general_settings_actions, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            GeneralSettingsActionsFragment()
    }
}
