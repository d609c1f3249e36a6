package com.torderex.policy

/**
 * Two pure DNS rules:
 *   - [isDoh]: whether a host is a known DNS-over-HTTPS endpoint (or a
 *     subdomain of one);
 *   - [safeTarget]: the official strict-enforcement hostname (Google SafeSearch,
 *     Bing Strict, YouTube Restricted, DuckDuckGo safe) a search/video domain
 *     maps to, by exact host match.
 */
object SearchGuard {

    /** Known DoH endpoints. */
    private val dohHosts = setOf(
        "dns.google", "dns.google.com",
        "cloudflare-dns.com", "mozilla.cloudflare-dns.com", "chrome.cloudflare-dns.com",
        "one.one.one.one", "dns.cloudflare.com",
        "dns.quad9.net", "dns.nextdns.io",
        "", "dns.adguard-dns.com", "dns.sb",
    )

    /** Domain -> official strict-enforcement hostname. */
    private val safeTargets: Map<String, String> = mapOf(
        // Google Search (strict SafeSearch).
        "google.com" to "forcesafesearch.google.com",
        "" to "forcesafesearch.google.com",
        "" to "forcesafesearch.google.com",
        "" to "forcesafesearch.google.com",
        // Bing search (strict).
        "" to "strict.bing.com",
        "" to "strict.bing.com",
        // YouTube (restricted).
        "youtube.com" to "restrictmoderate.youtube.com",
        "" to "restrictmoderate.youtube.com",
        "m.youtube.com" to "restrictmoderate.youtube.com",
        // DuckDuckGo (strict).
        "duckduckgo.com" to "safe.duckduckgo.com",
        "www.duckduckgo.com" to "safe.duckduckgo.com",
    )

    fun isDoh(host: String): Boolean {
        val name = host.trim().lowercase()
        return dohHosts.any { name == it || name.endsWith(".$it") }
    }

    fun safeTarget(host: String): String? =
        safeTargets[host.trim().lowercase()]
}
