/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.GlobalPreferencesInterface): only the members this app calls. */
package dji.ux.beta.core.communication;

public interface GlobalPreferencesInterface {
}
