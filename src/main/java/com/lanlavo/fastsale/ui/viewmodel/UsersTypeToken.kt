package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.UserDTO

/** Gson-тип для `List<UserDTO>` при чтении офлайн-данных с диска. */
class UsersTypeToken internal constructor() : TypeToken<List<UserDTO>>()
