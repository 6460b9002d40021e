package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

/** Gson-тип для `List<PartnersGroupDTO>` при чтении офлайн-данных с диска. */
class PartnerGroupsTypeToken internal constructor() : TypeToken<List<PartnersGroupDTO>>()
