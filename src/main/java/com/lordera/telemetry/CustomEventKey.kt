/*
 * String names of storage and capture fields that camera events use as map keys, through
 * toString().
 */
package com.lordera.telemetry

enum class CustomEventKey {

    REMAINING_PHOTO_CAPTURE_COUNT,
    REMAINING_VIDEO_CAPTURE_SEC,

    STORAGE_TOTAL_MB,
    STORAGE_FREE_MB,
    STORAGE_FULL,
    STORAGE_ERROR,
    FLIGHT_STATE,
    ;

}
