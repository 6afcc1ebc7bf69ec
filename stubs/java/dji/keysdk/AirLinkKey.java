/* Stand-in for the DJI Mobile SDK (dji.keysdk.AirLinkKey): only the members this app calls. */
package dji.keysdk;

public class AirLinkKey extends DJIKey {
    public static final String ASSIGN_SOURCE_TO_PRIMARY_CHANNEL = "AssignSourceToPrimaryChannel";
    public static final String DOWNLINK_SIGNAL_QUALITY = "DownlinkSignalQuality";
    public static final String UPLINK_SIGNAL_QUALITY = "UplinkSignalQuality";

    private AirLinkKey(int index, int subComponentIndex, String param) {
        super("AirLink", index, subComponentIndex, param);
    }

    public static AirLinkKey createOcuSyncLinkKey(String param) {
        return new AirLinkKey(0, 0, param);
    }
}
