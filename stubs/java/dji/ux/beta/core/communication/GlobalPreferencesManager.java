/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.GlobalPreferencesManager): only the members this app calls. */
package dji.ux.beta.core.communication;

public class GlobalPreferencesManager {
    private static volatile GlobalPreferencesInterface instance;

    public static void initialize(GlobalPreferencesInterface preferences) {
        instance = preferences;
    }

    public static GlobalPreferencesInterface getInstance() {
        return instance;
    }
}
