/*
 * Callback that delivers a single string value through one method.
 */
package com.lordera.rtp;

public interface StringCallback {
	public void onStringValue(String value);
}
