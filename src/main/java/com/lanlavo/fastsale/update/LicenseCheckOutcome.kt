package com.lanlavo.fastsale.update

/**
 * Резултат от проверката на устройството/лиценза при старт и след запис на настройките.
 * Само носи изхода; самата проверка е в OrdersViewModel.checkLicense.
 */
sealed class LicenseCheckOutcome {
    /** Лицензът е валиден; приложението продължава към основните екрани. */
    data class Ok(val message: String) : LicenseCheckOutcome()

    /** Няма въведен IP на Мениджъра — показват се само настройките. */
    data object NeedsManagerSettings : LicenseCheckOutcome()

    /** Мениджърът изисква друга версия на приложението. */
    data class AppUpdateRequired(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String,
    ) : LicenseCheckOutcome()

    /** Лицензът е отказан или проверката не можа да завърши. */
    data class LicenseBlocked(val message: String) : LicenseCheckOutcome()
}
