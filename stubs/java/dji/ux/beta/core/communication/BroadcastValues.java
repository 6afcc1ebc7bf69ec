/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.BroadcastValues): only the members this app calls. */
package dji.ux.beta.core.communication;

public class BroadcastValues {
    private final ModelValue previousValue;
    private final ModelValue currentValue;

    public BroadcastValues(ModelValue previousValue, ModelValue currentValue) {
        this.previousValue = previousValue;
        this.currentValue = currentValue;
    }

    public ModelValue getPreviousValue() {
        return previousValue;
    }

    public ModelValue getCurrentValue() {
        return currentValue;
    }
}
