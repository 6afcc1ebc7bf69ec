package com.lordera.rtp;

/**
 * Receives two flags; RtpNative passes isConnected as the first.
 */
public interface PipelineStatusCallback {
	public void onStatusChange(boolean status, boolean status2);
}
