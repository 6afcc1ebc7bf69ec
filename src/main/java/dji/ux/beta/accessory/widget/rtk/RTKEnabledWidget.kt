package dji.ux.beta.accessory.widget.rtk

/**
 * Log tag of the RTK enabled widget.
 */
private const val TAG = "RTKEnabledWidget"
