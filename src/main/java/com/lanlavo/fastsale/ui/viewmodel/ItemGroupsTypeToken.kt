package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.GoodsGroupDTO

/** Gson-тип для `List<GoodsGroupDTO>` при чтении офлайн-данных с диска. */
class ItemGroupsTypeToken internal constructor() : TypeToken<List<GoodsGroupDTO>>()
