package com.torderex.parent

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Polls in real time until [condition] holds (15 s at most), idling the main looper between tries:
 * DataStore and the sync work on other threads, so Robolectric's clock can't wait for them.
 */
fun eventually(idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Not reached in 15 s" }
        Thread.sleep(20)
    }
}
