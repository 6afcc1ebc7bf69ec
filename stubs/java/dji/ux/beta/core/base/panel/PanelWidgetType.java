/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.panel.PanelWidgetType): only the members this app calls. */
package dji.ux.beta.core.base.panel;

public enum PanelWidgetType { LIST }
