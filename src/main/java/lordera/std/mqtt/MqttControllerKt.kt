package lordera.std.mqtt

/**
 * Top-level constants shared within this package.
 */
const val firstLabel = "t1"

const val secondLabel = "l1"
