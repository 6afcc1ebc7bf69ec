/* Stand-in for the DJI Mobile SDK (com.cySdkyc.clx.Helper): only the members this app calls. */
package com.cySdkyc.clx;

import android.content.Context;

public class Helper {
    /**
     * On a device this loads the SDK's classes; here they are plain classes already.
     */
    public static void init(Context context) {
    }
}
