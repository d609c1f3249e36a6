package com.torderex.parent

import android.app.Application
import com.torderex.core.FamilyStore
import com.torderex.core.FirebaseFamilyRemote
import com.torderex.parent.notify.ParentListenService
import com.torderex.parent.sync.ParentSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Ebeveyn uygulaması girişi.
 *
 * Depoyu ve uzak bağlantıyı kurar, dinleme servisini ve arka plan eşitlemesini başlatır.
 */
class ParentApp : Application() {
    lateinit var store: FamilyStore
        private set
    lateinit var remote: FirebaseFamilyRemote
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        store = FamilyStore(this)
        remote = FirebaseFamilyRemote(this)
        // Prepared before ParentSync is launched below, so the sync always starts with a prepared
        // remote.
        remote.prepare()
        // Ön plan servisi başlatılamazsa hata yutulur; uygulama yine de açılır.
        runCatching { ParentListenService.start(this) }
        // Runs on Dispatchers.Default, so onCreate returns without waiting for the sync. The
        // SupervisorJob keeps the scope alive if this job fails.
        scope.launch { ParentSync(this@ParentApp, store, remote).run() }
    }
}
