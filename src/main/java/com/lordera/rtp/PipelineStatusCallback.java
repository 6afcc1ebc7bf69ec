package com.lordera.rtp;

/**
 * Receives the pipeline state that the native code reports: whether it plays and whether it needs data.
 */
public interface PipelineStatusCallback {
	public void onStatusChange(boolean pipelinePlaying, boolean dataNeeded);
}
