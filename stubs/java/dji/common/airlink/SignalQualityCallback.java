/* Stand-in for the DJI Mobile SDK (dji.common.airlink.SignalQualityCallback): only the members this app calls. */
package dji.common.airlink;

public interface SignalQualityCallback {
    void onUpdate(int quality);
}
