package com.lanlavo.fastsale.update

import android.content.Context
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Пита Мениджъра (bootstrap) коя версия на приложението изисква и записва изискването в
 * [AppUpdateGate], или го изчиства, когато версиите съвпадат.
 */
object ManagerAppVersionProbe {

    data class UpdateRequirement(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String,
    )

    /** Null when no other version is required, and also when the manager cannot be asked. */
    suspend fun probeRequiredUpdate(context: Context): UpdateRequirement? =
        runCatching { probeOrThrow(context) }.getOrNull()

    /** Like [probeRequiredUpdate], but a failed request throws instead of reading as "up to date". */
    internal suspend fun probeOrThrow(context: Context): UpdateRequirement? = withContext(Dispatchers.IO) {
        val prefs = AppUpdateGate.prefs(context)
        val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        check(deviceId.isNotEmpty()) { "Устройството не е регистрирано в Мениджъра." }
        RetrofitClient.init(context)
        val response = RetrofitClient.apiService.getBootstrap(deviceId)
        val bootstrap = response.body()
        check(response.isSuccessful && bootstrap != null) { "Мениджърът върна HTTP ${response.code()}." }
        val mobileApp = bootstrap.mobileApp
        val requiredCode = mobileApp?.requiredVersionCode ?: 0
        if (mobileApp == null || requiredCode <= 0 || requiredCode == AppUpdateGate.APP_VERSION_CODE) {
            AppUpdateGate.clearRequirement(prefs)
            return@withContext null
        }
        val requiredName = mobileApp.requiredVersionName
        AppUpdateGate.storeRequirement(prefs, requiredCode, requiredName)
        UpdateRequirement(
            message = "Мениджърът изисква FastSale ${AppUpdateGate.requiredVersionLabel(context)}.",
            requiredVersionCode = requiredCode,
            requiredVersionName = requiredName,
        )
    }
}
