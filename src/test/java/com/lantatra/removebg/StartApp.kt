package com.lantatra.removebg

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lantatra.removebg.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

// Starts the app as its launcher does (README's start command, not part of the test suite): SplashActivity's
// real start-up runs, the activity it opens is started, and the texts on that screen are printed.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        showStartScreen()
    }

    companion object {
        fun showStartScreen(): Activity {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            val next = shadowOf(splash).nextStartedActivity
            println("SplashActivity opened ${next.component?.className} (finishing: ${splash.isFinishing})")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            repeat(5) { ShadowLooper.idleMainLooper() }
            println("Texts on screen:")
            texts(activity.window.decorView).forEach { println("  $it") }
            return activity
        }

        private fun texts(view: View): List<String> = when {
            view is ViewRootForTest -> collect(view.semanticsOwner.unmergedRootSemanticsNode)
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { collect(it) }
    }
}

// The same start with Robolectric's native graphics, saving what the screen shows to target/start.png; the
// native runtime it needs loads on x86-64 (not on Arm).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppScreenshot {
    @Test
    fun start() {
        val root = StartApp.showStartScreen().window.decorView.rootView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
