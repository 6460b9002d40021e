package com.lanlavo.fastsale.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.LocationDTO

/** Gson-тип для `List<LocationDTO>` при чтении офлайн-данных с диска. */
class LocationsTypeToken internal constructor() : TypeToken<List<LocationDTO>>()
