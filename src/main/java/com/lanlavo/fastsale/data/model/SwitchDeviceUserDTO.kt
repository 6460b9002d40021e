package com.lanlavo.fastsale.data.model

/** Смяна на потребителя на устройството с личния код от Мениджъра. */
data class SwitchDeviceUserRequestDTO(
    val deviceId: String = "",
    val userId: Int = 0,
    val managerPersonalCode: String? = null
)

/** Отговор при смяна на потребителя: новата настройка или съобщение за грешка. */
data class SwitchDeviceUserResponseDTO(
    val valid: Boolean = false,
    val config: StartupConfigDTO? = null,
    val message: String? = null,
    val error: String? = null
)
