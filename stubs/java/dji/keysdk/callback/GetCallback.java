/* Stand-in for the DJI Mobile SDK (dji.keysdk.callback.GetCallback): only the members this app calls. */
package dji.keysdk.callback;

import dji.common.error.DJIError;

public interface GetCallback {
    void onSuccess(Object value);

    void onFailure(DJIError error);
}
