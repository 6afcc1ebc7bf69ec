/* Stand-in for the DJI Mobile SDK (dji.common.camera.StorageState): only the members this app calls. */
package dji.common.camera;

public class StorageState {
    private final SettingsDefinitions.StorageLocation storageLocation;
    private final long availableCaptureCount;
    private final int availableRecordingTimeInSeconds;
    private final int totalSpaceInMB;
    private final int remainingSpaceInMB;
    private final boolean full;
    private final boolean error;

    public StorageState(SettingsDefinitions.StorageLocation storageLocation, long availableCaptureCount, int availableRecordingTimeInSeconds, int totalSpaceInMB, int remainingSpaceInMB, boolean full, boolean error) {
        this.storageLocation = storageLocation;
        this.availableCaptureCount = availableCaptureCount;
        this.availableRecordingTimeInSeconds = availableRecordingTimeInSeconds;
        this.totalSpaceInMB = totalSpaceInMB;
        this.remainingSpaceInMB = remainingSpaceInMB;
        this.full = full;
        this.error = error;
    }

    public SettingsDefinitions.StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public long getAvailableCaptureCount() {
        return availableCaptureCount;
    }

    public int getAvailableRecordingTimeInSeconds() {
        return availableRecordingTimeInSeconds;
    }

    public int getTotalSpaceInMB() {
        return totalSpaceInMB;
    }

    public int getRemainingSpaceInMB() {
        return remainingSpaceInMB;
    }

    public boolean isFull() {
        return full;
    }

    public boolean hasError() {
        return error;
    }

    public interface Callback {
        void onUpdate(StorageState state);
    }
}
