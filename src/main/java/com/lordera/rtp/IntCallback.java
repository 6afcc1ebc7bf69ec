/*
 * Callback interface that hands a single int value to its receiver.
 */
package com.lordera.rtp;

public interface IntCallback {
	public void onIntValue(int value);
}
