/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.ModelValue): only the members this app calls. */
package dji.ux.beta.core.communication;

public class ModelValue {
    private final Object data;

    public ModelValue(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
