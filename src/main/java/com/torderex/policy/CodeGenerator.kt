package com.torderex.policy

import java.security.SecureRandom

/**
 * Kod üretimi. [ALPHABET] karışan karakterleri (0/O/1/I) içermez.
 */
object CodeGenerator {
    /**
     * 32 symbols give 5 bits per character, so an 8-character code has 40 bits and a 20-character
     * family id has 100 bits.
     */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 32 sembol
    /**
     * The alphabet has no characters that are special inside a regex character class, so it can be
     * interpolated as is.
     */
    val PATTERN = Regex("^[$ALPHABET]{8}$")
    val FAMILY_PATTERN = Regex("^[$ALPHABET]{20}$")

    /** Kriptografik olarak güvenli kod (varsayılan 8 karakter). */
    fun newCode(length: Int = 8, random: SecureRandom = SecureRandom()): String =
        buildString(length) {
            repeat(length) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }

    /** Yeni bir Aile Kimliği (20 karakter). */
    fun newFamilyId(random: SecureRandom = SecureRandom()): String = newCode(20, random)

    /** 6 haneli PIN (100000..999999). */
    fun newPin(random: SecureRandom = SecureRandom()): String =
        (100000 + random.nextInt(900000)).toString()
}
