package com.ralvolor.agent

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): starts the app in its host, Robolectric, with the
 * stand-ins running, prints the text of the screen it shows and writes a picture of it to target/start.png.
 * Surefire's default pattern leaves it out of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        shows(text(R.string.login_tagline))
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val lines = mutableListOf<String>()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.children.forEach(::walk)
        }
        walk(root)
        println("iMake is showing:\n" + lines.joinToString("\n") { "  $it" })
        val picture = File("target/start.png")
        compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        println("Picture: ${picture.absolutePath}")
    }
}
