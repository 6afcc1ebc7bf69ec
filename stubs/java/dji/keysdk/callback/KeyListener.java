/* Stand-in for the DJI Mobile SDK (dji.keysdk.callback.KeyListener): only the members this app calls. */
package dji.keysdk.callback;

public interface KeyListener {
    void onValueChange(Object oldValue, Object newValue);
}
