package com.torderex.policy

/**
 * Minimal DNS message parsing and construction: reading a query's question name, building
 * NXDOMAIN and A-record responses, and extracting IPv4 answers. Compressed names are rejected
 * in the question and only skipped elsewhere.
 */
object DnsMessages {

    /** True if this DNS [dns] payload is a query (QR bit clear). */
    fun isQuery(dns: ByteArray): Boolean = dns.size >= 12 && (dns[2].toInt() and 0x80) == 0

    /** The first (only, in practice) question name, or null if unparseable. */
    fun questionName(dns: ByteArray): String? {
        if (dns.size < 12) return null
        val labels = ArrayList<String>()
        var pos = 12
        while (pos < dns.size) {
            val len = dns[pos].toInt() and 0xFF
            if (len == 0) return labels.joinToString(".")
            if (len and 0xC0 == 0xC0) return null // compressed question name: not expected
            if (pos + 1 + len > dns.size) return null
            labels.add(dns.decodeToString(pos + 1, pos + 1 + len))
            pos += 1 + len
        }
        return null
    }

    /** An NXDOMAIN answer to [query], echoing its transaction id and question. */
    fun nxDomain(query: ByteArray): ByteArray {
        val resp = query.copyOf()
        resp[2] = ((resp[2].toInt() and 0x01) or 0x80).toByte() // QR=1, keep RD
        resp[3] = 3                                             // RCODE=3 (NXDOMAIN)
        return resp
    }

    /** Build a single-question A query for [host] reusing [original]'s transaction id. */
    fun queryFor(original: ByteArray, host: String): ByteArray {
        val name = encodeName(host)
        val out = ByteArray(12 + name.size + 4)
        // Header: reuse id, flags 0x0100 (standard query, RD), QDCOUNT=1.
        if (original.size >= 2) original.copyInto(out, 0, 0, 2)
        out[2] = 0x01; out[3] = 0x00
        out[4] = 0; out[5] = 1
        name.copyInto(out, 12)
        val qt = out.size - 4
        // QTYPE=A(0x0001), QCLASS=IN(0x0001)
        out[qt] = 0; out[qt + 1] = 1; out[qt + 2] = 0; out[qt + 3] = 1
        return out
    }

    /** All IPv4 (A) answer addresses in [dns] (4 bytes each). */
    fun ipv4Answers(dns: ByteArray): List<ByteArray> {
        if (dns.size < 12) return emptyList()
        var pos = skipName(dns, 12) ?: return emptyList()
        pos += 4 // QTYPE + QCLASS
        val ancount = readShort(dns, 6)
        val result = ArrayList<ByteArray>()
        repeat(ancount) {
            val next = skipName(dns, pos) ?: return result
            pos = next
            if (pos + 10 > dns.size) return result
            val type = readShort(dns, pos)
            val rdlength = readShort(dns, pos + 8)
            val rdata = pos + 10
            if (type == 1 && rdlength == 4 && rdata + 4 <= dns.size) {
                result.add(dns.copyOfRange(rdata, rdata + 4))
            }
            pos = rdata + rdlength
        }
        return result
    }

    /**
     * Re-serialize [query] as a NOERROR response carrying [ipv4] (each as an A answer using a
     * name pointer back to the question). The query's authority and additional records are dropped.
     */
    fun answerWith(query: ByteArray, ipv4: List<ByteArray>): ByteArray {
        val questionEnd = skipName(query, 12)?.let { minOf(it + 4, query.size) } ?: query.size
        val out = query.copyOf(questionEnd + ipv4.size * 16)
        out[2] = 0x81.toByte()  // QR=1, RD=1
        out[3] = 0x80.toByte()  // RA=1, RCODE=0
        out[6] = ((ipv4.size shr 8) and 0xFF).toByte() // ANCOUNT high
        out[7] = (ipv4.size and 0xFF).toByte()
        out.fill(0, 8, 12)      // NSCOUNT=0, ARCOUNT=0
        var pos = questionEnd
        for (addr in ipv4) {
            out[pos] = 0xC0.toByte(); out[pos + 1] = 0x0C           // name -> offset 12
            out[pos + 2] = 0; out[pos + 3] = 1                      // TYPE=A
            out[pos + 4] = 0; out[pos + 5] = 1                      // CLASS=IN
            out[pos + 6] = 0; out[pos + 7] = 0; out[pos + 8] = 0; out[pos + 9] = 0x78 // TTL=120
            out[pos + 10] = 0; out[pos + 11] = 4                    // RDLENGTH=4
            addr.copyInto(out, pos + 12)
            pos += 16
        }
        return out.copyOf(pos)
    }

    private fun encodeName(host: String): ByteArray {
        val bytes = ArrayList<Byte>()
        for (label in host.split('.')) {
            bytes.add(label.length.toByte()); for (c in label) bytes.add(c.code.toByte())
        }
        bytes.add(0)
        return bytes.toByteArray()
    }

    /** Offset just past the DNS name starting at [start]. */
    private fun skipName(dns: ByteArray, start: Int): Int? {
        var pos = start
        var hops = 0
        while (pos < dns.size && hops < 20) {
            val len = dns[pos].toInt() and 0xFF
            when {
                len == 0 -> return pos + 1
                len and 0xC0 == 0xC0 -> return if (pos + 1 < dns.size) pos + 2 else null
                else -> { pos += 1 + len; hops++ }
            }
        }
        return null
    }

    private fun readShort(dns: ByteArray, offset: Int): Int =
        if (offset + 1 >= dns.size) 0
        else ((dns[offset].toInt() and 0xFF) shl 8) or (dns[offset + 1].toInt() and 0xFF)
}
