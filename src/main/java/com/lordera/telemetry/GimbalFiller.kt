/*
 * Fills an EntityValues builder with a fixed platform and an orientation copied from the stored
 * gimbal Attitude.
 */
package com.lordera.telemetry

import lordera.proto.entity.EntityValues
import lordera.proto.enums.Platform
import lordera.proto.motion.Orientation
import dji.common.gimbal.Attitude

internal class GimbalFiller(private val value: Any) : Function1<EntityValues.Builder, Unit> {

    override fun invoke(gimbal: EntityValues.Builder) {
        gimbal.platform = Platform.DJI_M2
        gimbal.orientation = Orientation.newBuilder().apply {
            // Throws ClassCastException unless value is an Attitude, and smart-casts it for the
            // reads below.
            value as Attitude
            headingDeg = value.yaw
            pitchDeg = value.pitch
            rollDeg = value.roll
        }.build()
    }
}
