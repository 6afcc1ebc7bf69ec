/*
 * Builds DataEnvelope messages for entity values, missions and mission points. Each helper sets
 * the id and, for entity values, the current time as the timestamp, and only then runs the
 * caller's block on the builder. Because the block runs last, it can overwrite any of the fields
 * set before it.
 */
package lordera.std.messaging

import com.lordera.messages.DataEnvelope
import com.lordera.messages.mission.Mission
import com.lordera.messages.mission.Points
import java.time.Instant
import lordera.proto.entity.EntityValues
import lordera.proto.id.Id
import lordera.std.tools.toProtoTimestamp

/**
 * An entity's values, stamped now, with the entity's id and the id of the entity it is part of.
 */
object MessageEnvelopes {
    /**
     * Sets partOf before the caller's block runs, so the block can still change it; the id and
     * timestamp come from buildEnvelope.
     */
    fun create(id: Id, partOf: Id, block: EntityValues.Builder.() -> Unit): DataEnvelope =
        MessageBuilder.buildEnvelope(id) {
            setPartOf(partOf)
            block()
        }
}

/**
 * An entity's values, stamped now, with the entity's id.
 */
object MessageBuilder {
    /**
     * The timestamp is taken from Instant.now() when the envelope is built, not when it is sent.
     */
    fun buildEnvelope(id: Id, block: EntityValues.Builder.() -> Unit): DataEnvelope =
        DataEnvelope.newBuilder().setEntityValues(
            EntityValues.newBuilder()
                .setTimestamp(Instant.now().toProtoTimestamp())
                .setId(id)
                .apply(block)
        ).build()
}

/**
 * A mission's state or its points, with the mission's id.
 */
object Envelopes {
    /**
     * also passes the builder to block and ignores what block returns; the id is set first.
     */
    fun missionMessage(missionId: Id, block: (Mission.Builder) -> Unit): DataEnvelope =
        DataEnvelope.newBuilder().setMission(Mission.newBuilder().setId(missionId).also(block)).build()

    /**
     * Points use the mission's id as their own id, so each set of points can be matched to its
     * mission.
     */
    fun pointsMessage(missionId: Id, block: (Points.Builder) -> Unit): DataEnvelope =
        DataEnvelope.newBuilder().setPoints(Points.newBuilder().setId(missionId).also(block)).build()
}
