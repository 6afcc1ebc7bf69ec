/*
 * Holds three immutable position values; a plain class, so instances compare by identity.
 */
package com.lordera.telemetry

class GeodeticPosition(val latitude: Double, val longitude: Double, val altitudeWgs84: Double) {}
