/*
 * Wraps native GStreamer and WebRTC code that streams video over RTP. Loading the class loads both
 * libraries and initializes the native side, and init must run with a Context first. Callers
 * create pipes by id and port, push buffers into them, start and end calls with peers, then close
 * to free native state.
 */
package com.lordera.rtp;

import android.content.Context;

import com.lordera.video.VideoEncoder;

import java.io.Closeable;

import org.freedesktop.gstreamer.GStreamer;

public class RtpNative implements Closeable {

	static {
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("webrtc");
		// This must come after both loads, because a native method only links once its library is
		// loaded.
		nativeClassInit();
	}

	private native static void nativeClassInit();
	private native String nativeGetGStreamerInfo();
	private native void nativeCleanup();
	private native void nativeCallOtherParty(String videoEncoderName, int peerId);
	private native void nativeStorePeerHostname(String ip);
	private native void nativeCreatePipe(int pipelineId, int rtpPort);
	private native int nativePushBuffer(byte[] buffer, int size, int pipelineId);
	private native void nativeEndCall(int peerId);
	private native void nativeDestroyPipe(int peerId);

	// Handle used by the native code
	private long native_rtp;
	private PipelineStatusCallback pipelineStatusCallback;

	public static void init(Context context) throws Exception {
		GStreamer.init(context);
	}

	/**
	 * This is private and has no Java caller here, so only the native side reaches it; status
	 * reports are dropped while no callback is set.
	 */
	private void onPipelineStatusChange(boolean pipelinePlaying, boolean dataNeeded) {
		if (pipelineStatusCallback != null)
			pipelineStatusCallback.onStatusChange(pipelinePlaying, dataNeeded);
	}

	public void setPipelineStatusCallback(PipelineStatusCallback pipelineStatusCallback) {
		this.pipelineStatusCallback = pipelineStatusCallback;
	}

	public String getGStreamerInfo() {
		return nativeGetGStreamerInfo();
	}

	public void callOtherParty(VideoEncoder videoEncoder, int viewerId) {
		nativeCallOtherParty(videoEncoder.name(), viewerId);
	}

	public void storePeerHostname(String ip) {
		nativeStorePeerHostname(ip);
	}

	public void createPipe(int pipelineId, int rtpPort) {
		nativeCreatePipe(pipelineId, rtpPort);
	}

	/**
	 * Sends the first size bytes of buffer into the pipe created by createPipe with this
	 * pipelineId, and returns the native result unchanged.
	 */
	public int pushBuffer(byte[] buffer, int size, int pipelineId) {
		return nativePushBuffer(buffer, size, pipelineId);
	}

	public void endCall(int peerId) {
		nativeEndCall(peerId);
	}

	public void destroyPipe(int peerId) {
		nativeDestroyPipe(peerId);
	}

	@Override
	public void close() {
		nativeCleanup();
	}
}
