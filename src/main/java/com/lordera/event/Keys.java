/*
 * Registers a custom UX key class with one mission state change key, updated on each event and
 * carrying MissionEvent values; createKey builds keys by name.
 */
package com.lordera.event;

import android.util.Log;

import com.lordera.mission.MissionEvent;

import dji.ux.beta.core.communication.UXKey;
import dji.ux.beta.core.communication.UXKeys;

public class Keys extends UXKeys {

	public Keys() {
		Log.i("al.Keys", "Initializing key class");
		UXKeys.addNewKeyClass(Keys.class);
	}

	@UXKeys.UXParamKey(type = MissionEvent.class, updateType = UXKeys.UpdateType.ON_EVENT)
	public static final String MISSION_STATE_CHANGE = "MissionStateChange";

	public UXKey createKey(String keyName) {
		UXKey key = UXKeys.create(keyName);
		// A null from UXKeys.create becomes an exception, so callers never receive a null key.
		if (key == null) throw new IllegalStateException("Could not create new key: " + keyName);
		return key;
	}
}
