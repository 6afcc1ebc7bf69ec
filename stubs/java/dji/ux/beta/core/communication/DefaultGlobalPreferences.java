/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.DefaultGlobalPreferences): only the members this app calls. */
package dji.ux.beta.core.communication;

import android.content.Context;

public class DefaultGlobalPreferences implements GlobalPreferencesInterface {
    private final Context context;

    public DefaultGlobalPreferences(Context context) {
        this.context = context.getApplicationContext();
    }
}
