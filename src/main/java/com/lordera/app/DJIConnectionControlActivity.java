/*
 * Short-lived activity started by a USB accessory attach intent. It shows an empty view, sends the
 * event again under the app's own action so the receiver registered in App handles it, and then
 * closes.
 */
package com.lordera.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class DJIConnectionControlActivity extends Activity {

    /**
     * Must match the action that App registers its receiver for.
     */
    public static final String ACCESSORY_ATTACHED_ACTION = "lordera.intent.ACCESSORY_ATTACHED";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(new View(this));
        Intent intent = getIntent();
        // Relay the USB accessory attach event to the app's own receiver
        if ((intent != null) && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            Log.d("al.USB", "Usb intent received");
            Intent broadcast = new Intent();
            broadcast.setAction(ACCESSORY_ATTACHED_ACTION);
            sendBroadcast(broadcast);
        }
        // Runs for every intent, matching or not, so this activity never stays on screen.
        finish();
    }
}
