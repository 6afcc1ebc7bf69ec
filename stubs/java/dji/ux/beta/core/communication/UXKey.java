/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.UXKey): only the members this app calls. */
package dji.ux.beta.core.communication;

public class UXKey {
    private final String keyPath;
    private final Class<?> valueType;
    private final UXKeys.UpdateType updateType;

    UXKey(String keyPath, Class<?> valueType, UXKeys.UpdateType updateType) {
        this.keyPath = keyPath;
        this.valueType = valueType;
        this.updateType = updateType;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public UXKeys.UpdateType getUpdateType() {
        return updateType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UXKey && ((UXKey) o).keyPath.equals(keyPath);
    }

    @Override
    public int hashCode() {
        return keyPath.hashCode();
    }

    @Override
    public String toString() {
        return keyPath;
    }
}
