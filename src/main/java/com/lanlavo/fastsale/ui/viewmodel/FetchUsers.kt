/*
 * Returns the API's user list as a raw Retrofit response, unchecked.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.UserDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchUsers(): Response<List<UserDTO>> = api.getUsers()
