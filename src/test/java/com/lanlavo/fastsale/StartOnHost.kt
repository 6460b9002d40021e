package com.lanlavo.fastsale

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.stubs.fiscal.DaisyDeviceStandIn
import com.lanlavo.stubs.manager.ManagerStub
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start on its host, Robolectric (run by the README's start command, not by the test run):
 * the stand-ins start on 127.0.0.1, manager_ip points at the manager stand-in (unless -Dstart.noManager=true),
 * MainActivity starts, and the texts of the screen it reaches are printed; a PNG of it goes to
 * target/start-screen.png where Robolectric's native graphics loads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ManagerStub(18701).start().use { manager ->
            ThermalPrinterStandIn().use { printer ->
                DaisyDeviceStandIn().start().use { fiscal ->
                    println("Stand-ins on 127.0.0.1: manager ${manager.port}, thermal printer ${printer.port}, fiscal device ${fiscal.port}")
                    // The device's own id, which every Android device has and Robolectric leaves unset.
                    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "5a7e0f3c1d2b4e6f")
                    if (System.getProperty("start.noManager") != "true") {
                        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                            .putString("manager_ip", "127.0.0.1").putString("manager_port", manager.port.toString()).commit()
                    }
                    // Android runs the app's startup provider (WorkManager's initializer) before the activity.
                    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanlavo.fastsale.androidx-startup")
                    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    // The spinner gives way to the screen the licence check leads to.
                    compose.waitUntil(20_000) { texts().none { it == "Проверка на лиценз..." } && texts().isNotEmpty() }
                    compose.waitForIdle()
                    println("MainActivity shows:")
                    texts().forEach { println("  $it") }
                    runCatching {
                        val png = File("target/start-screen.png")
                        val root = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                        root.draw(Canvas(bitmap))
                        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("Screen written to ${png.absolutePath}")
                    }.onFailure { println("No PNG (native graphics did not load): $it") }
                }
            }
        }
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
}
