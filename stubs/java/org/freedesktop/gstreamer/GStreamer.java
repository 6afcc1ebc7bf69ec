/* Stand-in for GStreamer's Android glue (org.freedesktop.gstreamer.GStreamer): only the member this app calls. */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    /**
     * On a device this copies GStreamer's fonts and certificates and starts it; the stand-in pipeline needs
     * neither.
     */
    public static void init(Context context) throws Exception {
    }
}
