/*
 * Produces a new ValuesDji protobuf builder each time it is invoked.
 */
package com.lordera.telemetry

import lordera.proto.entity.dji.ValuesDji

internal object ValuesDjiBuilderFactory : () -> ValuesDji.Builder {
    override fun invoke() = ValuesDji.newBuilder()
}
