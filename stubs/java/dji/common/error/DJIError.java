/* Stand-in for the DJI Mobile SDK (dji.common.error.DJIError): only the members this app calls. */
package dji.common.error;

public class DJIError {
    private final int errorCode;
    private final String description;

    public DJIError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
