package com.lanlavo.fastsale.update

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.CancellationException

/**
 * Пази изискваната от Мениджъра версия на приложението (в `app_settings`), докато не бъде
 * изравнена, и стартира изтеглянето ѝ от Мениджъра.
 */
object AppUpdateGate {
    /** Версията на тази инсталация, както я изпращат и останалите заявки към Мениджъра. */
    const val APP_VERSION_CODE = 55

    private const val KEY_REQUIRED_CODE = "manager_required_app_version_code"
    private const val KEY_REQUIRED_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun storeRequirement(prefs: SharedPreferences, requiredVersionCode: Int, requiredVersionName: String?) {
        prefs.edit()
            .putInt(KEY_REQUIRED_CODE, requiredVersionCode)
            .putString(KEY_REQUIRED_NAME, requiredVersionName.orEmpty())
            .apply()
    }

    fun clearRequirement(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_REQUIRED_CODE).remove(KEY_REQUIRED_NAME).apply()
    }

    /** A stored code other than this installation's, as the licence check compares them. */
    fun isUpdateRequired(context: Context): Boolean {
        val code = prefs(context).getInt(KEY_REQUIRED_CODE, 0)
        return code > 0 && code != APP_VERSION_CODE
    }

    fun requiredVersionLabel(context: Context): String {
        val p = prefs(context)
        val name = p.getString(KEY_REQUIRED_NAME, "").orEmpty().takeIf { it.isNotBlank() } ?: "версия"
        return "$name (код ${p.getInt(KEY_REQUIRED_CODE, 0)})"
    }

    /**
     * Asks the manager again which version it requires. When none (or this one) is required, the
     * stored requirement is cleared and [onUpToDate] runs; otherwise the package is downloaded
     * from the manager and its install started ([onLaunched]). Failures go to [onError].
     */
    suspend fun checkPackageAndMaybeLaunchUpdate(
        context: Context,
        activity: Activity,
        onChecking: (Boolean) -> Unit,
        onUpToDate: () -> Unit,
        onLaunched: () -> Unit,
        onError: (String) -> Unit,
    ) {
        onChecking(true)
        try {
            val requirement = try {
                ManagerAppVersionProbe.probeOrThrow(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                onError("Няма връзка с Мениджъра: ${e.message ?: e.javaClass.simpleName}")
                return
            } catch (e: Exception) {
                onError(e.message ?: "Грешка при проверка на версията.")
                return
            }
            // The probe has already stored or cleared the requirement.
            if (requirement == null) {
                onUpToDate()
                return
            }
            val file = MobileAppUpdateInstaller.downloadApkToCache(activity).getOrElse { e ->
                onError(e.message ?: "Грешка при теглене")
                return
            }
            if (!MobileAppUpdateInstaller.startInstall(activity, file)) {
                onError("Разрешете инсталиране от неизвестни източници за FastSale.")
                return
            }
            onLaunched()
        } finally {
            onChecking(false)
        }
    }
}
