package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.ItemDTO

/** Gson-тип для `List<ItemDTO>` при чтении офлайн-данных с диска. */
class ItemsTypeToken internal constructor() : TypeToken<List<ItemDTO>>()
