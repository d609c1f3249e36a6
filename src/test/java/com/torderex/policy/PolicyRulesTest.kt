/*
 * Plain JVM checks of the policy helpers. They cover EnforcementDecider decisions, remaining
 * minutes and headlines, and AppSuspensionPlanner. They also cover UsageAccumulator, DnsMessages
 * messages, DomainFilter, SearchGuard and WordFilter, DayClock, CodeGenerator and PinHash. Every
 * instant is built by at() from one fixed midnight in UTC, so results do not depend on the
 * machine's zone.
 */
package com.torderex.policy

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyRulesTest {
    private val zone = ZoneOffset.UTC
    /**
     * Must be a UTC midnight, because startOfDay(at(23, 59)) is expected to return it.
     */
    private val day = 1_765_843_200_000L // 2025-12-16T00:00Z
    /**
     * Milliseconds since that midnight: at(6, 59) is day + 419 × 60,000.
     */
    private fun at(hour: Int, minute: Int = 0) = day + (hour * 60L + minute) * 60_000L
    private val hourMs = 3_600_000L
    /**
     * A 60-minute limit and a bedtime from 21:00 to 07:00, which wraps past midnight.
     */
    private val policy = FamilyPolicy(dailyLimitMinutes = 60, bedtimeStartMinute = 21 * 60, bedtimeEndMinute = 7 * 60)

    @Test
    fun decisionPrecedence() {
        // Exactly 60 minutes used hits the limit and one millisecond less does not, so the limit
        // applies at used >= limit.
        assertEquals(BlockReason.DAILY_LIMIT, EnforcementDecider.decide(policy, at(12), zone, hourMs))
        assertNull(EnforcementDecider.decide(policy, at(12), zone, hourMs - 1))
        // At 23:00 with 60 minutes used, the answer is BEDTIME, so bedtime ranks above the daily
        // limit. 06:59 still falls inside the wrapped window.
        assertEquals(BlockReason.BEDTIME, EnforcementDecider.decide(policy, at(23), zone, hourMs))
        assertEquals(BlockReason.BEDTIME, EnforcementDecider.decide(policy, at(6, 59), zone, 0))
        assertNull(EnforcementDecider.decide(policy.copy(bedtimeEnabled = false), at(23), zone, 0))
        val paused = policy.copy(pausedUntilEpochMs = at(23, 30))
        // A pause until 23:30 outranks bedtime.
        assertEquals(BlockReason.PAUSED, EnforcementDecider.decide(paused, at(23), zone, 0))
        val extra = paused.copy(extraUntilEpochMs = at(23, 10))
        // Extra time until 23:10 overrides the pause, bedtime and ten hours of use. At 23:10
        // exactly the extra time has ended, so the pause applies again.
        assertNull(EnforcementDecider.decide(extra, at(23), zone, 10 * hourMs))
        assertEquals(BlockReason.PAUSED, EnforcementDecider.decide(extra, at(23, 10), zone, 0))
    }

    @Test
    fun liftedAndBonusDays() {
        val lifted = policy.copy(dailyLockLiftedDayEpoch = day, bedtimeEnabled = false)
        // A lifted day equal to today's start turns off the daily limit for that day only; the
        // next day, five hours of use block again.
        assertNull(EnforcementDecider.decide(lifted, at(12), zone, 5 * hourMs))
        assertEquals(BlockReason.DAILY_LIMIT, EnforcementDecider.decide(lifted, at(12) + 24 * hourMs, zone, 5 * hourMs))
        val bonus = policy.copy(bonusMinutes = 30, bonusDayEpoch = day)
        // A bonus of 30 on this day makes the limit 90, so 80 minutes used leaves 10. Without a
        // bonus, two hours gives 0, not a negative value. A limit of -1 gives null.
        assertNull(EnforcementDecider.decide(bonus, at(12), zone, 80 * 60_000L))
        assertEquals(10, EnforcementDecider.remainingMinutes(bonus, at(12), zone, 80 * 60_000L))
        assertEquals(0, EnforcementDecider.remainingMinutes(policy, at(12), zone, 2 * hourMs))
        assertNull(EnforcementDecider.remainingMinutes(policy.copy(dailyLimitMinutes = -1), at(12), zone, 0))
    }

    @Test
    fun headlines() {
        // 15 of 60 minutes used gives "45 dk kaldı".
        assertEquals("45 dk kaldı", EnforcementDecider.headline(policy, at(12), zone, 15 * 60_000L))
        assertEquals("Günlük süre doldu", EnforcementDecider.headline(policy, at(12), zone, hourMs))
        assertEquals("Telefon kilitli", EnforcementDecider.headline(policy.copy(pausedUntilEpochMs = Long.MAX_VALUE), at(12), zone, 0))
        // Extra time ending 9 min 30 s ahead gives "10", so a partial minute is not dropped.
        assertEquals("10", EnforcementDecider.headline(policy.copy(extraUntilEpochMs = at(12, 9) + 30_000), at(12), zone, 0))
    }

    @Test
    fun suspensionPlan() {
        val launchable = setOf("a.game", "b.chat", "c.school", "android")
        // c.school is allowlisted, so it is never suspended even though it is blocked. a.game has
        // used exactly its 30 minutes. d.maps and com.android.systemui are not launchable, and
        // e.free has no limit (-1). b.chat is already suspended yet still in suspend, so suspend
        // is the full target set. f.old is no longer wanted, so it is unsuspended.
        val plan = AppSuspensionPlanner.plan(
            launchable = launchable,
            allowlist = setOf("c.school"),
            blockedPackages = setOf("b.chat", "c.school", "com.android.systemui"),
            perAppLimitMinutes = mapOf("a.game" to 30, "d.maps" to 30, "e.free" to -1),
            perAppUsedMs = mapOf("a.game" to 30 * 60_000L, "d.maps" to 30 * 60_000L - 1, "e.free" to hourMs),
            globalBlock = false,
            currentlySuspended = setOf("b.chat", "f.old"),
        )
        assertEquals(setOf("a.game", "b.chat"), plan.suspend)
        assertEquals(setOf("f.old"), plan.unsuspend)
        // Under a global block every launchable package is suspended except the allowlist and
        // "android". The allowlisted c.school, currently suspended, is unsuspended.
        val global = AppSuspensionPlanner.plan(launchable, setOf("c.school"), emptySet(), emptyMap(), emptyMap(), true, setOf("c.school"))
        assertEquals(setOf("a.game", "b.chat"), global.suspend)
        assertEquals(setOf("c.school"), global.unsuspend)
    }

    @Test
    fun usageTotals() {
        val marks = listOf(
            UsageMark("a", 50, true), UsageMark("a", 200, false), // opened before the range
            UsageMark("b", 300, true), // still open
            UsageMark("c", 600, true), UsageMark("c", 400, true), UsageMark("c", 800, false), // earlier open kept
            UsageMark("home", 100, true), UsageMark("home", 900, false),
        )
        // Range 100 to 1000 with home excluded. a, opened before the range, counts 200 − 100 =
        // 100. b is still open and counts 1000 − 300 = 700. For c the earlier open at 400 is kept,
        // so it counts 800 − 400 = 400.
        assertEquals(mapOf("a" to 100L, "b" to 700L, "c" to 400L), UsageAccumulator.totals(marks, 100, 1000, setOf("home")))
    }

    @Test
    fun dnsMessages() {
        val query = DnsMessages.queryFor(byteArrayOf(0x12, 0x34), "www.example.com")
        assertTrue(DnsMessages.isQuery(query))
        assertEquals("www.example.com", DnsMessages.questionName(query))
        // Byte 12 starts the question name; 0xC0 there is a DNS compression pointer, which
        // questionName refuses.
        val compressed = query.copyOf().also { it[12] = 0xC0.toByte() }
        assertNull(DnsMessages.questionName(compressed))
        // The reply keeps the id, clears the query flag, and sets the response code (low four bits
        // of byte 3) to 3.
        val nx = DnsMessages.nxDomain(query)
        assertFalse(DnsMessages.isQuery(nx))
        assertEquals(listOf<Byte>(0x12, 0x34), nx.take(2))
        assertEquals(3, nx[3].toInt() and 0x0F)
        // Both A records come back in order, and the question is still readable from the answer.
        val answer = DnsMessages.answerWith(query, listOf(byteArrayOf(1, 2, 3, 4), byteArrayOf(9, 8, 7, 6)))
        assertEquals(listOf(listOf<Byte>(1, 2, 3, 4), listOf<Byte>(9, 8, 7, 6)), DnsMessages.ipv4Answers(answer).map { it.toList() })
        assertEquals("www.example.com", DnsMessages.questionName(answer))
        // A query with an EDNS (OPT) additional record, as many resolvers send.
        val edns = query + byteArrayOf(0, 0, 41, 0x10, 0, 0, 0, 0, 0, 0, 0)
        // Byte 11 is the low byte of the additional-record count, set to 1 for the appended
        // record.
        edns[11] = 1
        val ednsAnswer = DnsMessages.answerWith(edns, listOf(byteArrayOf(1, 2, 3, 4), byteArrayOf(9, 8, 7, 6)))
        assertEquals(listOf(listOf<Byte>(1, 2, 3, 4), listOf<Byte>(9, 8, 7, 6)), DnsMessages.ipv4Answers(ednsAnswer).map { it.toList() })
        // Answer header bytes 6–11 give 2 answers and 0 authority and additional records, so the
        // query's additional record is not copied into the answer.
        assertEquals(listOf<Byte>(0, 2, 0, 0, 0, 0), ednsAnswer.slice(6 until 12))
    }

    @Test
    fun domainsAndSearch() {
        // Trimmed and lower-cased, with scheme, port, path and query removed. A single-label host
        // or one with a space gives null.
        assertEquals("www.roblox.com", DomainFilter.normalize(" HTTPS://WWW.Roblox.com:443/games?x=1 "))
        assertNull(DomainFilter.normalize("localhost"))
        assertNull(DomainFilter.normalize("bad host.com"))
        // Both the host and the list entries are normalized. Subdomains match, but a different
        // name sharing the suffix, such as notroblox.com, does not.
        assertTrue(DomainFilter.isBlocked("assets.roblox.com", setOf("roblox.com")))
        assertTrue(DomainFilter.isBlocked("roblox.com", setOf("https://Roblox.com/")))
        assertFalse(DomainFilter.isBlocked("notroblox.com", setOf("roblox.com")))
        // isDoh ignores case and also matches subdomains. safeTarget maps YouTube to its
        // restricted host and returns null for a host it does not rewrite.
        assertTrue(SearchGuard.isDoh("DNS.Google"))
        assertTrue(SearchGuard.isDoh("edge.cloudflare-dns.com"))
        assertFalse(SearchGuard.isDoh("google.com"))
        assertEquals("restrictmoderate.youtube.com", SearchGuard.safeTarget(" YouTube.com "))
        assertNull(SearchGuard.safeTarget("news.google.com"))
    }

    @Test
    fun words() {
        // Splits on commas, semicolons and newlines and collapses inner whitespace; the single
        // letter "x" is dropped.
        assertEquals(setOf("kumar", "bahis", "canlı casino"), WordFilter.parse("kumar, bahis;\n canlı   casino , x"))
        assertTrue(WordFilter.matchesHost("seks-shop.com", setOf("seks")))
        assertFalse(WordFilter.matchesHost("pornhub.com", setOf("porn")))
        assertTrue(WordFilter.matchesHost("freeporno.net", setOf("porno")))
        // "canlı casino" matches canli-casino, and "İDDAA" matches iddaa, so dotless ı, dotted İ
        // and case fold together and spaces match hyphens. A phrase does not match across a dot,
        // and an empty set matches nothing.
        assertTrue(WordFilter.matchesHost("www.canli-casino.com", setOf("canlı casino")))
        assertFalse(WordFilter.matchesHost("ab.cd.com", setOf("ab cd")))
        assertTrue(WordFilter.matchesHost("iddaa.com", setOf("İDDAA")))
        assertFalse(WordFilter.matchesHost("example.com", emptySet()))
    }

    @Test
    fun clock() {
        // Wraps when start > end. The end minute is excluded (07:00 and 17:00 are false), -1
        // counts as inside the wrapped window, and equal start and end mean no bedtime.
        assertTrue(DayClock.isBedtime(23 * 60, 21 * 60 + 30, 7 * 60))
        assertFalse(DayClock.isBedtime(7 * 60, 21 * 60 + 30, 7 * 60))
        assertTrue(DayClock.isBedtime(-1, 21 * 60, 7 * 60))
        assertTrue(DayClock.isBedtime(10 * 60, 9 * 60, 17 * 60))
        assertFalse(DayClock.isBedtime(17 * 60, 9 * 60, 17 * 60))
        assertFalse(DayClock.isBedtime(10 * 60, 300, 300))
        assertEquals("21:59", DayClock.formatMinute(1319))
        // 12,900,000 ms is 215 minutes, shown as "3 sa 35 dk". 119,999 ms is just under 2 minutes
        // yet shows "1 dk", so the value is truncated, and negative values show 0.
        assertEquals("3 sa 35 dk", DayClock.formatDurationMs(12_900_000))
        assertEquals("1 dk", DayClock.formatDurationMs(119_999))
        assertEquals("0 dk", DayClock.formatDurationMs(-5))
        assertEquals(day, DayClock.startOfDay(at(23, 59), zone))
        assertEquals(12 * 60 + 5, DayClock.minuteOfDay(at(12, 5), zone))
    }

    @Test
    fun codesAndPins() {
        // Random output, so twenty samples of each generator are checked against its pattern.
        repeat(20) {
            assertTrue(CodeGenerator.PATTERN.matches(CodeGenerator.newCode()))
            assertTrue(CodeGenerator.FAMILY_PATTERN.matches(CodeGenerator.newFamilyId()))
            assertTrue(CodeGenerator.newPin().matches(Regex("[1-9][0-9]{5}")))
        }
        val hash = PinHash.of("468315")
        // The hash is 64 lowercase hex characters, the same for the same PIN and different for a
        // neighbouring one.
        assertTrue(hash.matches(Regex("[0-9a-f]{64}")))
        assertEquals(hash, PinHash.of("468315"))
        assertNotEquals(hash, PinHash.of("468316"))
    }
}
