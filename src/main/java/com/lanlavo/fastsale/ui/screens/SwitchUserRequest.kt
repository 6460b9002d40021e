package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastsale.data.model.SwitchDeviceUserResponseDTO
import com.lanlavo.fastsale.data.network.RetrofitClient

import retrofit2.Response

/**
 * Вызов Retrofit со [SwitchDeviceUserRequestDTO] для смены пользователя устройства.
 */
internal suspend fun requestSwitchDeviceUser(
    deviceId: String,
    serverUserId: Int,
    managerPersonalCode: String?,
): Response<SwitchDeviceUserResponseDTO> =
    RetrofitClient.apiService.switchDeviceUser(
        SwitchDeviceUserRequestDTO(
            deviceId,
            serverUserId,
            managerPersonalCode,
        ),
    )
