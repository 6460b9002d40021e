/*
 * Tests AppUpdateGate and ManagerAppVersionProbe against a ManagerStub whose mobileApp bootstrap
 * sets the required app version. A stub is started when each test instance is constructed; @Before
 * points the update preferences at it and @After closes it. checkPackageAndMaybeLaunchUpdate takes
 * four callbacks: here the first receives the checking flag, the second reports that the app is up
 * to date, the third reports a launched install and the fourth reports an error. The cases cover
 * storing and clearing the requirement, keeping it while the manager is unreachable, refusing the
 * install without permission, and downloading the package and handing it to the installer.
 */
package com.lanlavo.fastsale.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.data.model.MobileAppBootstrapDTO
import com.lanlavo.stubs.manager.ManagerStub
import kotlinx.coroutines.runBlocking
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppUpdateGateTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started at construction, so each test method gets its own server; stop() closes it after the
     * test.
     */
    private val manager = ManagerStub(0).start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun pointAtTheManager() = pointAt(manager.port)

    @After
    fun stop() = manager.close()

    private fun pointAt(port: Int) {
        // Writes to AppUpdateGate's own preferences, including the device id the gate sends, with
        // commit() so the values are set before the next call.
        AppUpdateGate.prefs(ctx).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", port.toString())
            .putString("manager_device_id", "dev-1")
            .commit()
    }

    @Test
    fun requirementIsStoredAndClearedByTheManagersAnswer() = runBlocking {
        manager.data.mobileApp = MobileAppBootstrapDTO(requiredVersionCode = 56, requiredVersionName = "1.31")
        val requirement = ManagerAppVersionProbe.probeRequiredUpdate(ctx)
        assertEquals(56, requirement!!.requiredVersionCode)
        assertTrue(AppUpdateGate.isUpdateRequired(ctx))
        // Worked example: name 1.31 and code 56 form the label "1.31 (код 56)".
        assertEquals("1.31 (код 56)", AppUpdateGate.requiredVersionLabel(ctx))

        // An unreachable manager keeps the requirement and reports the error.
        pointAt(ServerSocket(0).use { it.localPort })
        var error: String? = null
        AppUpdateGate.checkPackageAndMaybeLaunchUpdate(ctx, activity, {}, {}, {}, { error = it })
        assertTrue(error!!.startsWith("Няма връзка с Мениджъра"))
        assertTrue(AppUpdateGate.isUpdateRequired(ctx))
        // An unreachable manager makes the probe return null, yet the stored requirement from the
        // first answer remains.
        assertNull(ManagerAppVersionProbe.probeRequiredUpdate(ctx))

        // The manager now asks for this very version: cleared, and the app is up to date.
        pointAt(manager.port)
        // Requiring exactly APP_VERSION_CODE counts as satisfied, so the stored requirement is
        // cleared and the up-to-date callback fires.
        manager.data.mobileApp = MobileAppBootstrapDTO(AppUpdateGate.APP_VERSION_CODE, "1.30")
        var upToDate = false
        AppUpdateGate.checkPackageAndMaybeLaunchUpdate(ctx, activity, {}, { upToDate = true }, {}, { error = it })
        assertTrue(upToDate)
        assertFalse(AppUpdateGate.isUpdateRequired(ctx))
    }

    @Test
    fun newVersionIsDownloadedAndHandedToTheInstaller() = runBlocking {
        manager.data.mobileApp = MobileAppBootstrapDTO(requiredVersionCode = 56, requiredVersionName = "1.31")
        // Until the app may install packages (Robolectric keeps this switch across tests), the install is refused.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        var error: String? = null
        AppUpdateGate.checkPackageAndMaybeLaunchUpdate(ctx, activity, {}, {}, {}, { error = it })
        assertEquals("Разрешете инсталиране от неизвестни източници за FastSale.", error)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps each authority's roots for the process; this test's app has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Clears earlier recorded starts so that nextStartedActivity below returns the install
        // intent.
        shadowOf(activity).clearNextStartedActivities()
        val checking = mutableListOf<Boolean>()
        var launched = false
        error = null
        AppUpdateGate.checkPackageAndMaybeLaunchUpdate(ctx, activity, { checking.add(it) }, {}, { launched = true }, { error = it })
        assertNull(error)
        assertTrue(launched)
        // The checking callback gets true when the download starts and false when it ends, in that
        // order.
        assertEquals(listOf(true, false), checking)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.lanlavo.fastsale.fileprovider", install.data!!.authority)
        // The downloaded file in cacheDir must be as long as the stub's package file, which is
        // resolved against the test's working directory.
        assertEquals(File("stubs/manager/app-package.apk").length(), File(ctx.cacheDir, "FastSale-update.apk").length())
    }
}
