/* Stand-in for the DJI Mobile SDK (dji.keysdk.DJIKey): only the members this app calls. */
package dji.keysdk;

import java.util.Objects;

public abstract class DJIKey {
    private final String component;
    private final int index;
    private final int subComponentIndex;
    private final String param;

    protected DJIKey(String component, int index, int subComponentIndex, String param) {
        this.component = component;
        this.index = index;
        this.subComponentIndex = subComponentIndex;
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DJIKey)) return false;
        DJIKey k = (DJIKey) o;
        return component.equals(k.component) && index == k.index && subComponentIndex == k.subComponentIndex
                && param.equals(k.param);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, index, subComponentIndex, param);
    }

    @Override
    public String toString() {
        return component + "/" + index + "/" + subComponentIndex + "/" + param;
    }
}
