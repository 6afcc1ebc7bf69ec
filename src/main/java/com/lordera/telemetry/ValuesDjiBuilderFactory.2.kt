package com.lordera.telemetry

import lordera.proto.entity.dji.ValuesDji

internal object ValuesDjiBuilderFactory: Function0<ValuesDji.Builder> {

    /**
     * Each call returns a new builder, so callers never share builder state.
     */
    override fun invoke(): ValuesDji.Builder {
        return ValuesDji.newBuilder()
    }
}
