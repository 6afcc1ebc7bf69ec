/*
 * Holds one static BooleanLiveData so publishers and observers across the app share a single
 * stream.
 */
package com.lordera.video;

public class BooleanLiveDataHolder {

	public static final BooleanLiveData instance = new BooleanLiveData();

	public static BooleanLiveData getInstance() {
		return instance;
	}

	public static void publish(Boolean flag) {
		instance.publish(flag);
	}

}
