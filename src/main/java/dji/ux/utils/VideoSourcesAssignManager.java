/*
 * Debounces requests to reassign the aircraft's video feeds. Each updateSources call cancels any
 * pending message and posts a new one 150 ms later on the main looper, so a burst of calls yields
 * one assignment. When the message fires, it picks a primary and a secondary physical source from
 * the cameras that report connected. It sends them through an OcuSync key action and notifies
 * registered listeners only if the action succeeds. A single eagerly created instance holds the
 * listener list and the handler.
 */
package dji.ux.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import dji.common.airlink.PhysicalSource;
import dji.common.error.DJIError;
import dji.keysdk.AirLinkKey;
import dji.keysdk.KeyManager;
import dji.keysdk.callback.ActionCallback;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.Camera;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages video source assigning with a delay to prevent multiple assigns.
 */

public class VideoSourcesAssignManager {

    private static final int UPDATE_SOURCES_MSG = 1;
    /**
     * Debounce window in milliseconds; calls closer together than this collapse into one
     * assignment.
     */
    private static final long UPDATE_SOURCES_MSG_DELAY = 150;

    private List<VideoSourceListener> videoSourceListeners;
    private Handler mainHandler;

    /**
     * Created when the class loads, so getInstance needs no lazy null check.
     */
    private static final VideoSourcesAssignManager instance = new VideoSourcesAssignManager();

    public static synchronized VideoSourcesAssignManager getInstance() {
        return instance;
    }

    private VideoSourcesAssignManager() {
        videoSourceListeners = new ArrayList<>();
        // Bound to the main looper, so the delayed dealUpdateSources runs on the main thread
        // whatever thread called updateSources.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_SOURCES_MSG) {
                    dealUpdateSources();
                }
            }
        };
    }

    /**
     * Null is ignored; the same listener added twice is kept twice and notified twice.
     */
    public void addListener(VideoSourceListener videoSourceListener) {
        if (videoSourceListener != null) {
            videoSourceListeners.add(videoSourceListener);
        }
    }

    private void notifyListeners() {
        for (VideoSourceListener listener : videoSourceListeners) {
            listener.onSourceChanged();
        }
    }

    /**
     * Public, so a direct call skips the debounce delay. Example: left and top connected, right
     * not, gives primary LEFT_CAM and secondary TOP_CAM.
     */
    public void dealUpdateSources() {
        if (KeyManager.getInstance() == null) {
            return;
        }

        PhysicalSource primarySource = PhysicalSource.UNKNOWN;
        PhysicalSource secondarySource = PhysicalSource.UNKNOWN;
        BaseProduct product = DJISDKManager.getInstance().getProduct();

        // For a product that is not an Aircraft, both sources stay UNKNOWN and the action below is
        // still sent.
        if (product instanceof Aircraft) {
            // Component indices: 0 = left camera, 1 = right camera, 4 = top camera
            Camera leftCamera = product.getCameraWithComponentIndex(0);
            Camera rightCamera = product.getCameraWithComponentIndex(1);
            Camera topCamera = product.getCameraWithComponentIndex(4);

            // Priority is left, then right, then top, with FPV as the fallback; the secondary is
            // the next connected camera after the primary, or FPV.
            if (leftCamera != null && leftCamera.isConnected()) {
                primarySource = PhysicalSource.LEFT_CAM;
                if (rightCamera != null && rightCamera.isConnected()) {
                    secondarySource = PhysicalSource.RIGHT_CAM;
                } else if (topCamera != null && topCamera.isConnected()) {
                    secondarySource = PhysicalSource.TOP_CAM;
                } else {
                    secondarySource = PhysicalSource.FPV_CAM;
                }
            } else if (rightCamera != null && rightCamera.isConnected()) {
                primarySource = PhysicalSource.RIGHT_CAM;
                if (topCamera != null && topCamera.isConnected()) {
                    secondarySource = PhysicalSource.TOP_CAM;
                } else {
                    secondarySource = PhysicalSource.FPV_CAM;
                }
            } else if (topCamera != null && topCamera.isConnected()) {
                primarySource = PhysicalSource.TOP_CAM;
                secondarySource = PhysicalSource.FPV_CAM;
            } else {
                // With no camera connected, FPV is primary and only one feed is named.
                primarySource = PhysicalSource.FPV_CAM;
                // Secondary source will default to UNKNOWN
            }
        }

        AirLinkKey key = AirLinkKey.createOcuSyncLinkKey(AirLinkKey.ASSIGN_SOURCE_TO_PRIMARY_CHANNEL);
        KeyManager.getInstance().performAction(key, new ActionCallback() {
            @Override
            public void onSuccess() {
                // Listeners hear of a change only on success; on failure nothing is notified.
                notifyListeners();
            }

            @Override
            public void onFailure(@NonNull DJIError djiError) {

            }
        }, new Object[]{primarySource, secondarySource});
    }

    /**
     * Removes one occurrence; a listener never added leaves the list unchanged.
     */
    public void removeListener(VideoSourceListener videoSourceListener) {
        videoSourceListeners.remove(videoSourceListener);
    }

    public void updateSources() {

        // Dropping the queued message restarts the 150 ms window, so only the last call in a burst
        // is acted on.
        if (mainHandler.hasMessages(UPDATE_SOURCES_MSG)) {
            mainHandler.removeMessages(UPDATE_SOURCES_MSG);
        }

        mainHandler.sendEmptyMessageDelayed(UPDATE_SOURCES_MSG, UPDATE_SOURCES_MSG_DELAY);
    }

    public interface VideoSourceListener {
        void onSourceChanged();
    }

}
