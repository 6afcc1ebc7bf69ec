package dji.ux.beta.accessory.widget.rtk

/**
 * Log tag of the RTK satellite status widget.
 */
private const val TAG = "RTKStatusWidget"
