/*
 * Bundles position, attitude and velocity values; being a data class gives value equality and
 * copy().
 */
package com.lordera.telemetry

data class PosAttVelocity(val latitude: Double, val longitude: Double, val altitudeAgl: Float, val yaw: Double, val pitch: Double, val roll: Double, val velX: Float, val velY: Float, val velZ: Float)
