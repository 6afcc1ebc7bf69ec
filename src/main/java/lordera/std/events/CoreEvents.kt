package lordera.std.events

import com.lordera.messages.DataEnvelope
import java.time.Instant
import java.util.UUID
import lordera.proto.entity.EntityValues
import lordera.proto.enums.EntityType
import lordera.proto.enums.Platform
import lordera.proto.id.Id
import lordera.std.tools.toProtoId
import lordera.std.tools.toProtoTimestamp

/**
 * An event on the data server's bus. Open: the sources react to the kinds they know.
 */
interface CoreEvent

data class Peer(val id: String, val host: String, val port: Int)

enum class PeerEventState { CONNECT, DISCONNECT, ALIVE_PING }

data class PeerStateEvent(val peer: Peer, val state: PeerEventState) : CoreEvent

data class VehicleData(
    val aircraftName: String?,
    val serialCode: String,
    val moniker: String?,
    val isSimulator: Boolean,
) {
    /**
     * Stable for a vehicle: derived from its serial number.
     */
    val id: Id = UUID.nameUUIDFromBytes("Dji.VehicleId-1-$serialCode".toByteArray()).toProtoId()

    fun toEnvelope(platform: Platform): DataEnvelope = DataEnvelope.newBuilder().setEntityValues(
        EntityValues.newBuilder()
            .setTimestamp(Instant.now().toProtoTimestamp())
            .setId(id)
            .setEntityType(EntityType.UAV)
            .setPlatform(platform)
    ).build()
}

data class VehicleConnectedEvent(val vehicle: VehicleData) : CoreEvent

data class VehicleDataChangedEvent(val vehicle: VehicleData) : CoreEvent

data class ReconnectEvent(val vehicle: VehicleData) : CoreEvent
