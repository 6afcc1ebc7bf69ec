/* Stand-in for the DJI Mobile SDK (dji.common.logics.warningstatuslogic.WarningStatusItem): only the members this app calls. */
package dji.common.logics.warningstatuslogic;

public class WarningStatusItem {
    private final WarningLevel warningLevel;
    private final String message;
    private final boolean urgentMessage;

    public WarningStatusItem(WarningLevel warningLevel, String message, boolean urgentMessage) {
        this.warningLevel = warningLevel;
        this.message = message;
        this.urgentMessage = urgentMessage;
    }

    public WarningLevel getWarningLevel() {
        return warningLevel;
    }

    public String getMessage() {
        return message;
    }

    public boolean isUrgentMessage() {
        return urgentMessage;
    }

    public enum WarningLevel { OFFLINE, GOOD, WARNING, ERROR }
}
