package com.torderex.policy

import java.security.MessageDigest

/** Hashes the parent PIN for storage and comparison. */
object PinHash {
    /** SHA-256 of "aile-kalkan:" + pin, each digest byte formatted and joined. */
    fun of(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("aile-kalkan:$pin".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "".format(it) }
    }
}
