/* Stand-in for the DJI Mobile SDK (dji.sdk.remotecontroller.RemoteController): only the members this app calls. */
package dji.sdk.remotecontroller;

import dji.sdk.base.BaseComponent;

public class RemoteController extends BaseComponent {
}
