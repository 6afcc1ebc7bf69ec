/*
 * Callback that delivers an int paired with a string in one call.
 */
package com.lordera.rtp;

public interface IntStringCallback {
	public void onIntStringValue(int value, String str);
}
