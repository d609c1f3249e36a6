package com.torderex.parent

import android.app.Application
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torderex.parent.notify.ParentListenService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, the host here (README, "Start"); not one of the tests.
 * Robolectric creates ParentApp from the manifest and launches MainActivity; this host then creates
 * and starts the foreground service that the app asked for, runs the main loop until the screen
 * settles, prints the texts on the screen and writes target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).nextStartedService?.let { intent ->
            val service = Robolectric.buildService(ParentListenService::class.java, intent).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            println("Bildirim: " + notification?.extras?.getCharSequence(Notification.EXTRA_TEXT))
        }
        var texts = screenTexts()
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 15_000
        while (System.currentTimeMillis() - stableSince < 1_000 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = screenTexts()
            if (now != texts) stableSince = System.currentTimeMillis()
            texts = now
        }
        println("Ekran:")
        texts.forEach { println("  $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran görüntüsü: ${file.absolutePath}")
    }

    private fun screenTexts(): List<String> {
        rule.waitForIdle()
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        return rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
    }
}
