/* Stand-in for the DJI Mobile SDK (dji.sdk.codec.DJICodecManager): only the members this app calls. */
package dji.sdk.codec;

public class DJICodecManager {
    /**
     * Both methods here do nothing; the SDK clears the video surface and releases the decoder.
     */
    public void cleanSurface() {
    }

    public void destroyCodec() {
    }
}
