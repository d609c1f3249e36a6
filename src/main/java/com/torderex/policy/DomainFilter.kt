package com.torderex.policy

/**
 * Domain blocklist matching.
 *
 * A rule blocks its domain and every subdomain ("roblox.com" blocks "www.roblox.com" and
 * "assets.roblox.com"), but **not** a sibling that merely shares the suffix
 * ("notroblox.com") — label boundary matters.
 */
object DomainFilter {

    /** Lowercase, strip scheme/path/port and surrounding dots. Null if unusable. */
    fun normalize(raw: String): String? {
        var host = raw.trim().lowercase()
        if (host.isEmpty()) return null
        host = host.removePrefix("https://").removePrefix("http://")
        host = host.substringBefore("/").substringBefore("?").substringBefore(":")
        host = host.trim('.')
        if (host.isEmpty() || host.any { it.isWhitespace() }) return null
        if (!host.contains('.')) return null
        if (!host.all { it.isLetterOrDigit() || it == '.' || it == '-' }) return null
        return host
    }

    /** True if [host] (already-or-raw normalized) is blocked by any rule in [rules]. */
    fun isBlocked(host: String, rules: Set<String>): Boolean {
        val h = normalize(host) ?: host.trim().lowercase().trim('.')
        if (h.isEmpty()) return false
        return rules.any { rule ->
            val r = normalize(rule) ?: return@any false
            h == r || h.endsWith(".$r")
        }
    }
}
