package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.PartnerDTO

/** Gson-тип для `List<PartnerDTO>` при чтении офлайн-данных с диска. */
class PartnersTypeToken internal constructor() : TypeToken<List<PartnerDTO>>()
