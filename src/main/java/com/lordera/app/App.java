/*
 * Application subclass that prepares process-wide services before any screen runs. When the base
 * context attaches it initializes Helper and MultiDex; onCreate then sets up global UI preferences
 * and logging, and registers a receiver for the app's own accessory-attached broadcast, which
 * DJIConnectionControlActivity sends.
 */
package com.lordera.app;

import lordera.std.logging.LogSetup;
import lordera.std.tools.CommonKt;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import androidx.multidex.MultiDex;

import com.cySdkyc.clx.Helper;

import dji.ux.beta.core.communication.DefaultGlobalPreferences;
import dji.ux.beta.core.communication.GlobalPreferencesManager;

public class App extends Application {

    @Override
    public void attachBaseContext(Context paramContext) {
        super.attachBaseContext(paramContext);
        Helper.init(this);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalPreferencesManager.initialize(new DefaultGlobalPreferences(this));
        LogSetup.setup(CommonKt.getExternalAppDir(this), CommonKt.getMachineUuid(this));
        UsbAttachReceiver accessoryAttachedReceiver = new UsbAttachReceiver();
        IntentFilter filter = new IntentFilter();
        // This action string must stay equal to
        // DJIConnectionControlActivity.ACCESSORY_ATTACHED_ACTION, or the relayed broadcast never
        // reaches this receiver.
        filter.addAction("lordera.intent.ACCESSORY_ATTACHED");
        registerReceiver(accessoryAttachedReceiver, filter);
    }

}
