/*
 * Declares one string constant, exposed to Java through the class DjiInitializeConstants.
 */
@file:JvmName("DjiInitializeConstants")

package com.lordera.app

const val DJI_INITIALIZE_NAME: String = "al.DJIInitialize"
