package lordera.std.messaging

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Which AirSkill clients get the remote controller's inputs: the Bluetooth device, and the secondary client on
 * TCP.
 */
class AirSkillState {
    companion object {
        internal val bluetoothConnected = MutableLiveData(false)
        internal val bluetoothDevice = MutableLiveData<BluetoothDevice>()
        internal val tcpConnected = MutableLiveData(false)
        internal val tcpClientName = MutableLiveData<String>()

        val deviceConnected: LiveData<Boolean> = bluetoothConnected
        val connectedDevice: LiveData<BluetoothDevice> = bluetoothDevice
        val secondaryConnected: LiveData<Boolean> = tcpConnected
        val secondaryDeviceName: LiveData<String> = tcpClientName
    }
}
