/*
 * Re-broadcasts any intent it receives as the DJI SDK's USB_ACCESSORY_ATTACHED action, so the SDK
 * manager reacts to the accessory.
 */
package com.lordera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dji.sdk.sdkmanager.DJISDKManager;

public class UsbAttachReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("al.USBRecv", "Received usb attached");
        // Carries only the action, with no extras from the incoming intent.
        Intent attachedIntent = new Intent();
        attachedIntent.setAction(DJISDKManager.USB_ACCESSORY_ATTACHED);
        context.sendBroadcast(attachedIntent);
    }
}
