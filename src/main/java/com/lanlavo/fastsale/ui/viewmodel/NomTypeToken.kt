package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO

/** Gson-тип для `List<NomenclatureGroupDTO>` при чтении офлайн-данных с диска. */
class NomTypeToken internal constructor() : TypeToken<List<NomenclatureGroupDTO>>()
