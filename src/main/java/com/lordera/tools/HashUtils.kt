package com.lordera.tools

import java.nio.ByteBuffer
import java.security.MessageDigest

object HashUtils {
    /**
     * The first 8 bytes of the text's SHA-256: the same text always gives the same value.
     */
    @JvmStatic
    fun hashToLong(value: String): Long =
        ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())).long
}
