/* Stand-in for the DJI Mobile SDK (dji.keysdk.callback.ActionCallback): only the members this app calls. */
package dji.keysdk.callback;

import dji.common.error.DJIError;

public interface ActionCallback {
    void onSuccess();

    void onFailure(DJIError error);
}
