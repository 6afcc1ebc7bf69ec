/* Stand-in for the DJI Mobile SDK (dji.keysdk.DiagnosticsKey): only the members this app calls. */
package dji.keysdk;

public class DiagnosticsKey extends DJIKey {
    public static final String SYSTEM_STATUS = "SystemStatus";

    private DiagnosticsKey(int index, int subComponentIndex, String param) {
        super("Diagnostics", index, subComponentIndex, param);
    }

    public static DiagnosticsKey create(String param) {
        return new DiagnosticsKey(0, 0, param);
    }
}
