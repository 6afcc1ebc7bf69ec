/*
 * Two possible results of a ToS decision: accepted or rejected.
 */
package com.lordera.app

enum class ToSResult {
    TOS_ACCEPTED,
    TOS_REJECTED,
}
