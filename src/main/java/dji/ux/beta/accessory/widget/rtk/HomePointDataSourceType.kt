package dji.ux.beta.accessory.widget.rtk

import kotlin.jvm.JvmStatic

/**
 * Enum class to represent the source of the home point data.
 */
public enum class HomePointDataSourceType private constructor(@get:JvmName("value") public val value: Int) {

    /**
     * No home point data source.
     */
    @SuppressWarnings("unused")
    NONE(0),

    /**
     * Home point data source is GPS.
     */
    GPS(1),

    /**
     * Home point data source is an RTK provider.
     */
    @SuppressWarnings("unused")
    RTK(2),

    /**
     * Source is unknown. Also returned for values that match no other type.
     */
    UNKNOWN(255);

    public companion object {
        /**
         * All home point data source types.
         */
        @JvmStatic
        public val values: Array<HomePointDataSourceType> = HomePointDataSourceType.values()

        /**
         * Find the home point data source type from the integer value.
         *
         * @param value The integer value of the HomePointDataSourceType
         * @return The matching HomePointDataSourceType, or [UNKNOWN] if none matches
         */
        @JvmStatic
        public fun find(value: Int): HomePointDataSourceType {
            // Defaults to UNKNOWN, so unmatched values such as 7 or -1 map to UNKNOWN, as does
            // 255.
            var realValue: HomePointDataSourceType = UNKNOWN
            for (dataType: HomePointDataSourceType in values) {
                if (dataType.value == value) {
                    realValue = dataType
                    // Values are distinct, so the first match is the only one.
                    break
                }
            }
            return realValue
        }
    }
}
