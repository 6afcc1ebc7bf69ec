/*
 * Defines five event sources: FAST, SLOW, CAMERA, RESEND and DEFAULT.
 */
package com.lordera.telemetry

enum class EventSource { FAST, SLOW, CAMERA, RESEND, DEFAULT }
