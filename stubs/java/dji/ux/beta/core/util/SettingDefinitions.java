/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.util.SettingDefinitions): only the members this app calls. */
package dji.ux.beta.core.util;

public class SettingDefinitions {
    public enum VideoSource { PRIMARY, SECONDARY }
}
