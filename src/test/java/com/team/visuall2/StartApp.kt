/*
 * Runs the app under Robolectric and reports on one screen. It launches an activity by class name
 * and waits for Compose to settle. It then walks the semantics tree to print each node's text, and
 * draws the window's decor view into a bitmap saved as a PNG.
 */
package com.team.visuall2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README), not a test: Robolectric hosts the app, launches the launcher
 * Activity (or -Dactivity=<class>), prints the texts on its screen and writes -Dshot (a PNG).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty compose rule starts no activity itself; it attaches to the one ActivityScenario
     * launches, so waitForIdle and onRoot see that screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // A blank property counts as unset; Class.forName throws for a name that is not on the
        // classpath.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: WelcomeActivity::class.java.name
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        ActivityScenario.launch<Activity>(Intent(context, Class.forName(name))).use { scenario ->
            compose.waitForIdle()
            // The unmerged tree keeps each text in its own node, so nested texts print on their
            // own lines.
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // createBitmap throws on a zero size, so a window with no layout still yields a 1
                // by 1 picture.
                val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
                // A relative path resolves against the working directory; the absolute path is
                // printed.
                val file = File(System.getProperty("shot")?.takeIf { it.isNotBlank() } ?: "target/screen.png").absoluteFile
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $file")
            }
        }
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        // Text is a list of strings joined by a space, and a content description prints in
        // brackets. A node with neither prints nothing, but its children still print, two spaces
        // deeper per level.
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val label = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        listOfNotNull(texts, label?.let { "[$it]" }).forEach { println(indent + it) }
        node.children.forEach { printTexts(it, "$indent  ") }
    }
}
