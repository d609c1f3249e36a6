package com.torderex.policy

/**
 * Hangi paketlerin askıya alınacağını/kaldırılacağını hesaplar (saf, test edilebilir).
 *
 * Sistem paketleri ([protectedPackages]) asla dondurulmaz.
 */
object AppSuspensionPlanner {

    /** Asla dondurulmayacak paketler. */
    private val protectedPackages: Set<String> = setOf(
        "android",
        "com.android.systemui",
        "com.google.android.gms",
        "com.google.android.gsf",
    )

    /**
     * @param launchable        Başlatılabilir uygulamalar.
     * @param allowlist         İzin verilen uygulamalar (dondurulmaz).
     * @param blockedPackages   Kapatılacak uygulamalar.
     * @param perAppLimitMinutes Uygulama başına günlük dakika limitleri (paket → dk).
     * @param perAppUsedMs      Bugün bu uygulamada kullanılan milisaniye (paket → ms).
     * @param globalBlock       true → tüm başlatılabilir uygulamalar dondurulur.
     * @param currentlySuspended Şu an dondurulmuş olanlar (kaldırma adayıdır).
     */
    fun plan(
        launchable: Set<String>,
        allowlist: Set<String>,
        blockedPackages: Set<String>,
        perAppLimitMinutes: Map<String, Int>,
        perAppUsedMs: Map<String, Long>,
        globalBlock: Boolean,
        currentlySuspended: Set<String>,
    ): SuspensionPlan {
        // Uygulama başına limiti aşmış uygulamalar (limit 0 ise hemen kapalı).
        val overPerAppLimit = perAppLimitMinutes.mapNotNull { (packageName, limitMinutes) ->
            // limitMinutes < 0 => limit yok sayılır.
            val usedMs = perAppUsedMs[packageName] ?: 0L
            // The limit is converted to Long before multiplying, so large minute values cannot
            // overflow Int. Usage equal to the limit already blocks: a 30 min limit blocks from
            // 1,800,000 ms, and a 0 limit blocks with no usage at all.
            if (limitMinutes < 0 || usedMs < limitMinutes * 60_000L) null else packageName
        }.toSet()

        val desired = (if (globalBlock) {
            launchable
        } else {
            // Under a global block the blocked list and per-app limits are ignored. Allowlisted
            // and protected packages are subtracted afterwards, so even a global block never
            // includes them.
            blockedPackages + overPerAppLimit
        })
            .filter { it.isNotBlank() }
            // İzin verilenler ve sistem paketleri asla dahil edilmez.
            .toSet() - allowlist - protectedPackages

        // Only packages that are currently suspended and no longer desired are released; anything
        // desired stays in suspend even if it is already suspended.
        return SuspensionPlan(
            suspend = desired,
            unsuspend = currentlySuspended - desired,
        )
    }
}
