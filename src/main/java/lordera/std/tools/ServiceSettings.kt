/*
 * Reads the service settings file from the classpath once and looks up required values in it,
 * throwing when a value is absent.
 */
package lordera.std.tools

import java.util.Properties

/**
 * Loaded on first use. If the resource is missing, the Properties stay empty and every lookup
 * throws.
 */
private val services: Properties by lazy {
    Properties().apply {
        // The anonymous object supplies a class to load the resource with; the path starts at the
        // classpath root.
        object {}.javaClass.getResourceAsStream("/lordera/std/services.properties")?.use { load(it) }
    }
}

/**
 * A service's base address, from the settings the app ships (lordera/std/services.properties).
 */
fun serviceSetting(name: String): String =
    services.getProperty(name) ?: throw Exception("Please set required service setting '$name'")
