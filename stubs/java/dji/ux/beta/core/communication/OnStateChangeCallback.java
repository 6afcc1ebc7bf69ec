/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.OnStateChangeCallback): only the members this app calls. */
package dji.ux.beta.core.communication;

public interface OnStateChangeCallback<T> {
    void onStateChange(T state);
}
