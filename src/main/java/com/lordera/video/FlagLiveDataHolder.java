/*
 * Keeps one static FlagLiveData that publishers and observers share through static methods.
 */
package com.lordera.video;

public class FlagLiveDataHolder {

	public static final FlagLiveData instance = new FlagLiveData();

	public static FlagLiveData getInstance() {
		return instance;
	}

	public static void publish(Boolean flag) {
		instance.publish(flag);
	}

}
