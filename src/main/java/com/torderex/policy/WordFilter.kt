package com.torderex.policy

import java.util.Locale

/**
 * Host tabanlı kelime/ifade süzgeci.
 *
 * Uyum uzun kelimede "içerir", kısa kelimede sözcük (bölüt) bazlı tam eşleşmedir.
 * İfadede (boşluklu) boşluksuz hali birleşik host uzayında aranır.
 */
object WordFilter {
    /** Önyükleme varsayılan kelime listesi. */
    val DEFAULTS: Set<String> = setOf(
        "", "seks", "", "siktir", "sevişme", "sevişmek", "yalamak", "yalarım",
        "amına korum", "amcık", "yarrak", "yarak", "porno", "porn",
    )

    /** Ham metni parçalara ayırır, kırpar ve en az 2 karakterli parçaları küme olarak döndürür. */
    fun parse(raw: String): Set<String> =
        raw.split(',', ';', '\n')
            .map { Regex("\\s+").replace(it.trim(), " ") }
            .filter { it.length >= 2 }
            .toSet()

    /**
     * [host] [words]'ten birine denk mi? Uzun kelime bölütlerden birinde geçerse, ifade (boşluksuz) birleşik
     * uzayda geçerse eşleşir. Kısa kelime (≤4): YALNIZCA tam bölüt eşleşir.
     */
    fun matchesHost(host: String, words: Set<String>): Boolean {
        val h = fold(host)
        if (h.isEmpty() || words.isEmpty()) return false
        val segs = h.split('.', '-').filter { it.isNotEmpty() }
        val joined = segs.joinToString("")           // boşluksuz birleşik host uzayı
        return words.any { raw ->
            val w = fold(raw)
            when {
                w.length < 2 -> false
                ' ' in w -> {                        // ifade: boşluksuzu birleşik uzayda ara
                    val c = w.replace(" ", "")
                    c.length >= 6 && joined.contains(c)
                }
                w.length <= 4 -> segs.any { it == w }                                  // kısa: yalnız TAM bölüt
                else -> segs.any { it == w || it.contains(w) }                          // uzun: bölütte içerir
            }
        }
    }

    private fun fold(s: String): String = buildString(s.length) {
        // Küçük harfe çevirip Türkçe karakterleri ASCII karşılıklarına indirger
        for (c in s.trim().lowercase(Locale.forLanguageTag("tr"))) append(when (c) {
            'ı', 'i' -> 'i'
            'ğ' -> 'g'; 'ü' -> 'u'; 'ş' -> 's'; 'ö' -> 'o'; 'ç' -> 'c'; 'â' -> 'a'; 'î' -> 'i'; 'û' -> 'u'
            else -> c
        })
    }
}
