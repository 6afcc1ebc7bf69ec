/*
 * Hands out a new EntityValues builder each time it is invoked, as a zero-argument function.
 */
package com.lordera.telemetry

import lordera.proto.entity.EntityValues

internal object EntityValuesBuilderFactory: Function0<EntityValues.Builder> {

    override fun invoke(): EntityValues.Builder {
        return EntityValues.newBuilder()
    }
}
