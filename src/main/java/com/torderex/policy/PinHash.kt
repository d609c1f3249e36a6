package com.torderex.policy

import java.security.MessageDigest

/** Hashes the parent PIN for storage and comparison. */
object PinHash {
    /** SHA-256 of "aile-kalkan:" + pin, as lowercase hex (two digits a byte). */
    fun of(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("aile-kalkan:$pin".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
