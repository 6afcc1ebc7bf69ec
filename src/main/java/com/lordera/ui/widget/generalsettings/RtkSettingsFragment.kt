/*
 * Lets the user enter network RTK server settings (address, port, mount point, user name,
 * password), keeps them in the activity's private preferences and hands them to the DJI RTK
 * network service provider. onCreateView fetches the provider and registers a state callback that
 * writes a readable status into a text view, and onDestroyView unregisters it. onViewCreated fills
 * the fields from the preferences and pushes them to the provider. The save button rebuilds the
 * settings from the fields and stores them. It then switches the aircraft's reference station to
 * the custom network service and, once that succeeds, sets the settings again and starts the
 * service.
 */
package com.lordera.ui.widget.generalsettings

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lordera.airhud.dji.m2.R
import com.lordera.app.AppStyleables
import dji.common.error.DJIError
import dji.common.flightcontroller.rtk.NetworkServiceChannelState
import dji.common.flightcontroller.rtk.NetworkServiceSettings
import dji.common.flightcontroller.rtk.NetworkServiceState
import dji.common.flightcontroller.rtk.ReferenceStationSource
import dji.sdk.network.RTKNetworkServiceProvider
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import io.reactivex.rxjava3.disposables.CompositeDisposable

class RtkSettingsFragment : Fragment() {
    /**
     * Fetched in onCreateView and null if the SDK gives none; every use goes through ?. so those
     * calls are then skipped.
     */
    private var rtkProvider: RTKNetworkServiceProvider? = null
    private var disposables: CompositeDisposable? = null
    /**
     * Kept in a field so the same instance can be removed in onDestroyView.
     */
    private var stateCallback: NetworkServiceState.Callback? = null

    /**
     * Adds the SDK error text after a colon when the state carries an error, so "Login failure"
     * becomes "Login failure: " followed by the error description.
     */
    private fun appendErrorDescription(message: String, state: NetworkServiceState) =
        if (state.error != null) message + ": " + state.error.description else message

    /**
     * Asks the flight controller's RTK to take its reference from a custom network service, and
     * only when that call reports no error are the field values sent to the provider and the
     * service started.
     */
    private fun configureRtkSource() {

        // Without a connected aircraft the source is left as it is.
        DJISDKManager.getInstance().product.let { product ->
            (product as? Aircraft)?.flightController?.rtk?.setReferenceStationSource(
                ReferenceStationSource.CUSTOM_NETWORK_SERVICE
            ) { e ->
                if (e == null) {
                    // The settings are read from the fields again here rather than reusing the
                    // object built when the button was tapped.
                    rtkProvider?.setCustomNetworkSettings(buildSettingsFromInput())
                    rtkProvider?.startNetworkService { e -> onServiceStarted(e) }
                }
            }
        }
    }

    /**
     * Fills the five inputs from preferences, and missing keys give empty text. A stored port of
     * 0, which is also the default when the key is absent, leaves the port field blank instead of
     * showing 0.
     */
    private fun populateFields(preferences: SharedPreferences) {
        requireView().findViewById<EditText>(AppStyleables.Ids.rtkAddressInput)
            .setText(preferences.getString("rtkAddress", ""))
        val savedPort = preferences.getInt("rtkPort", 0)
        requireView().findViewById<EditText>(AppStyleables.Ids.rtkPortInput)
            .setText(if (savedPort == 0) "" else savedPort.toString())
        requireView().findViewById<EditText>(AppStyleables.Ids.rtkMountpointInput)
            .setText(preferences.getString("rtkMountpoint", ""))
        requireView().findViewById<EditText>(AppStyleables.Ids.rtkUsernameInput)
            .setText(preferences.getString("rtkUsername", ""))
        requireView().findViewById<EditText>(AppStyleables.Ids.rtkPasswordInput)
            .setText(preferences.getString("rtkPassword", ""))
    }

    /**
     * Null once the fragment is detached, and callers then skip loading.
     */
    private fun getPreferences(): SharedPreferences? = activity?.getPreferences(MODE_PRIVATE)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_general_settings_rtk, container, false)
        // Pan mode shifts the window so the focused input stays above the soft keyboard instead of
        // resizing the layout.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
        rtkProvider = DJISDKManager.getInstance().rtkNetworkServiceProvider
        // The callback can arrive off the main thread, so the text update is posted to the UI
        // thread and skipped once the view is gone. onDestroyView removes it.
        stateCallback = NetworkServiceState.Callback { state ->
            getActivity()?.runOnUiThread {
                view?.findViewById<TextView>(AppStyleables.Ids.rtkStatusText)?.let { textView ->
                    textView.text = appendErrorDescription(
                        when (state.channelState) {
                            // Each known channel state maps to a fixed message, and any unlisted
                            // value falls back to its enum name.
                            NetworkServiceChannelState.LOGIN_FAILURE -> "Login failure"
                            NetworkServiceChannelState.ACCOUNT_ERROR -> "User account error"
                            NetworkServiceChannelState.ACCOUNT_EXPIRED -> "User account expired"
                            NetworkServiceChannelState.SERVICE_SUSPENSION -> "Account for network expired"
                            NetworkServiceChannelState.NETWORK_NOT_REACHABLE -> "Network not reachable"
                            NetworkServiceChannelState.SERVER_NOT_REACHABLE -> "Server not reachable"
                            NetworkServiceChannelState.CONNECTING -> "Connecting to server"
                            NetworkServiceChannelState.TRANSMITTING -> "Transmitting data"
                            NetworkServiceChannelState.DISCONNECTED -> "Disconnected"
                            NetworkServiceChannelState.DISABLED -> "Network service not started"
                            NetworkServiceChannelState.AIRCRAFT_DISCONNECTED -> "Aircraft disconnected"
                            NetworkServiceChannelState.RTK_DONGLE_DISCONNECTED -> "RTK dongle disconnected"
                            NetworkServiceChannelState.INVALID_REQUEST -> "Invalid request rejected by server"
                            NetworkServiceChannelState.UNKNOWN -> "Unknown state"
                            else -> "Unknown state: ${state.channelState.name}"
                        },
                        state
                    )
                }
            }
        }
        // Registered once per view creation and paired with the removal in onDestroyView, so
        // recreating the view does not stack callbacks.
        rtkProvider?.addNetworkServiceStateCallback(stateCallback)
        return layout
    }

    override fun onDestroyView() {
        // Removed before the view is torn down so no further status updates are posted for it.
        rtkProvider?.removeNetworkServiceStateCallback(stateCallback)
        disposables?.dispose()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fields are filled before the settings are built, so the provider gets the saved values.
        // With no saved port the field is blank, toInt throws and null is sent.
        getPreferences()?.let { populateFields(it) }
        rtkProvider?.setCustomNetworkSettings(buildSettingsFromInput())
        requireView().findViewById<Button>(AppStyleables.Ids.rtkSaveButton).setOnClickListener {
            val settings = buildSettingsFromInput()
            rtkProvider?.setCustomNetworkSettings(settings)
            // Only a successfully built settings object is saved; with a bad port the provider
            // still receives null and configureRtkSource still runs.
            settings?.let { saveSettings(it) }
            configureRtkSource()
        }
    }

    /**
     * Returns null when the port text is not a valid Int, for example blank, "abc" or anything
     * above 2147483647, and the other fields are passed as typed with no checks.
     */
    private fun buildSettingsFromInput(): NetworkServiceSettings? {
        val port = try {
            requireView().findViewById<EditText>(AppStyleables.Ids.rtkPortInput).text.toString().toInt()
        } catch (e: NumberFormatException) {
            // This returns from the whole function, not just from the try expression.
            return null
        }

        return NetworkServiceSettings.Builder()
            .ip(requireView().findViewById<EditText>(AppStyleables.Ids.rtkAddressInput).text.toString())
            .port(port)
            .mountPoint(requireView().findViewById<EditText>(AppStyleables.Ids.rtkMountpointInput).text.toString())
            .userName(requireView().findViewById<EditText>(AppStyleables.Ids.rtkUsernameInput).text.toString())
            .password(requireView().findViewById<EditText>(AppStyleables.Ids.rtkPasswordInput).text.toString())
            .build()
    }

    /**
     * Writes the settings' own values back under the same keys that populateFields reads, then
     * confirms with a short toast, and apply commits the edit in the background.
     */
    private fun saveSettings(networkServiceSettings: NetworkServiceSettings) {
        activity?.getPreferences(MODE_PRIVATE)?.edit()
            ?.putString("rtkAddress", networkServiceSettings.serverAddress)
            ?.putInt("rtkPort", networkServiceSettings.port)
            ?.putString("rtkMountpoint", networkServiceSettings.mountPoint)
            ?.putString("rtkUsername", networkServiceSettings.userName)
            ?.putString("rtkPassword", networkServiceSettings.password)
            ?.apply()

        Toast.makeText(context, "RTK settings saved", Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            RtkSettingsFragment()

        @JvmStatic
        private fun onServiceStarted(e: DJIError?) {
            // The result of starting the network service is ignored.
        }
    }
}
