/*
 * The start command (not part of the app, and not one of the tests: its name has no "Test"):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * starts the mail server (GreenMail, in this JVM) and the stand-ins on this machine, launches the
 * app's MainActivity in Robolectric as its host, prints the texts its first screen shows and, where
 * Robolectric's native graphics run, writes a PNG of that screen to target/app-start.png.
 * A new stand-in is added with one more line in startStandIns.
 */
package com.peltalio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.peltalio.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/** Robolectric with native graphics on the machines its native runtime is built for (linux/windows x86_64, mac). */
class AppStartRunner(c: Class<*>) : RobolectricTestRunner(nativeGraphicsWherePossible(c))

private fun nativeGraphicsWherePossible(c: Class<*>): Class<*> {
    val arch = System.getProperty("os.arch")
    if (System.getProperty("os.name").lowercase().contains("mac") || arch == "amd64" || arch == "x86_64") {
        System.setProperty("robolectric.graphicsMode", "NATIVE")
    }
    return c
}

@RunWith(AppStartRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStart {

    /** Every stand-in there is, on one StubServer; the app's URLs point at it (peltalio.endpoint). */
    private fun startStandIns(greenMail: GreenMail): StubServer {
        val stubs = StubServer().start()
        val captcha = CaptchaStub().register(stubs)
        SignupStub(captcha, greenMail).register(stubs)
        GoogleOAuthStub(greenMail).register(stubs)
        AutoconfigStub(stubs).publish("mail.example", "127.0.0.1", greenMail.imap.port, "127.0.0.1", greenMail.smtp.port)
        stubs.register(YoozStub.HOST, YoozStub())
        stubs.register(TranslateStub.HOST, TranslateStub)
        GrantStub(greenMail).register(stubs)
        return stubs
    }

    @Test
    fun start() {
        val greenMail = GreenMail(ServerSetupTest.SMTP_IMAP.map { it.dynamicPort() }.toTypedArray()).also { it.start() }
        val stubs = startStandIns(greenMail)
        println("mail server: IMAP 127.0.0.1:${greenMail.imap.port}, SMTP 127.0.0.1:${greenMail.smtp.port}; stand-ins: ${stubs.endpoint}")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = checkNotNull(composeRoot(activity.window.decorView)) { "MainActivity shows no Compose content" }
            println("First screen texts:")
            texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target", "app-start.png").absoluteFile.also { it.parentFile.mkdirs() }
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $png")
            } else {
                println("Screenshot: none (Robolectric's native graphics don't run on ${System.getProperty("os.arch")})")
            }
        } finally {
            stubs.stop()
            greenMail.stop()
        }
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }
}
