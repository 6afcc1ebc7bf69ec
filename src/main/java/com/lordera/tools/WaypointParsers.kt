package com.lordera.tools

import com.lordera.mission.AltitudeMode
import com.lordera.mission.AnarkyWaypointAction
import com.lordera.mission.AnarkyWaypointActionType
import com.lordera.mission.MissionWaypoint
import com.lordera.mission.ParsedWaypoints
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The waypoints of a KML file: the coordinates of its first placemark path (a LineString), or else of its
 * placemark points, in file order. Null when the file is not such a KML file.
 */
fun parseKml(input: InputStream): ParsedWaypoints? = try {
    val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(input)
    fun all(name: String) = document.getElementsByTagNameNS("*", name).let { list -> (0 until list.length).map { list.item(it) as Element } }
    val line = all("LineString").firstOrNull()
    val coordinates = line?.let { listOf(it) } ?: all("Point")
    val points = coordinates.flatMap { element ->
        element.getElementsByTagNameNS("*", "coordinates").item(0).textContent.trim().split(Regex("\\s+"))
    }.filter { it.isNotEmpty() }.map { tuple ->
        val values = tuple.split(",").map { it.trim().toDouble() }
        MissionWaypoint(values[1], values[0], values.getOrElse(2) { 0.0 }, null, null, null, null, null, null, null, null, null, null)
    }
    val mode = (line ?: coordinates.firstOrNull())?.getElementsByTagNameNS("*", "altitudeMode")?.item(0)?.textContent?.trim()
    if (points.isEmpty()) null else ParsedWaypoints(points, when (mode) {
        "absolute" -> AltitudeMode.ABOVE_MEAN_SEA_LEVEL
        "relativeToGround" -> AltitudeMode.ABOVE_GROUND_LEVEL
        else -> AltitudeMode.NO_ALTITUDE
    })
} catch (e: Exception) {
    null
}

/**
 * The waypoints of a Litchi mission CSV export, with their heading, curve, gimbal, speed, photo intervals and
 * actions; altitudes are above ground. Null when the file is not such a CSV file.
 */
fun parseLitchiCsv(input: InputStream): ParsedWaypoints? = try {
    val lines = input.bufferedReader().readLines().filter { it.isNotBlank() }
    val header = lines.first().split(",").map { it.trim().lowercase() }
    fun column(name: String) = header.indexOf(name)
    val latitude = column("latitude")
    val longitude = column("longitude")
    require(latitude >= 0 && longitude >= 0)
    val points = lines.drop(1).map { line ->
        val cells = line.split(",").map { it.trim() }
        fun cell(name: String) = column(name).takeIf { it >= 0 }?.let { cells.getOrNull(it) }?.takeIf { it.isNotEmpty() }
        val actions = (1..15).mapNotNull { i ->
            val type = cell("actiontype$i")?.toInt() ?: return@mapNotNull null
            AnarkyWaypointActionType.values().firstOrNull { it.actionCode == type }
                ?.let { AnarkyWaypointAction(it, cell("actionparam$i")?.toInt() ?: 0) }
        }
        MissionWaypoint(
            cells[latitude].toDouble(), cells[longitude].toDouble(), cell("altitude(m)")?.toDouble() ?: 0.0,
            cell("heading(deg)")?.toFloat(), cell("curvesize(m)")?.toFloat(), cell("rotationdir")?.toInt(),
            cell("gimbalmode")?.toInt(), cell("gimbalpitchangle")?.toFloat(), cell("altitudemode")?.toInt(),
            cell("speed(m/s)")?.toFloat(), cell("photo_timeinterval")?.toFloat(), cell("photo_distinterval")?.toFloat(),
            ArrayList(actions),
        )
    }
    if (points.isEmpty()) null else ParsedWaypoints(points, AltitudeMode.ABOVE_GROUND_LEVEL)
} catch (e: Exception) {
    null
}
