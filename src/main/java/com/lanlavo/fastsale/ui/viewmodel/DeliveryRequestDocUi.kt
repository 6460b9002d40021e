package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

/** Заявка за доставка (или поръчка) с нейните редове. */
data class DeliveryRequestDocUi(
    val documentNumber: Int,
    val userRealTime: String?,
    val partnerName: String?,
    val lines: List<OperationDTO>,
)
