package com.lanlavo.fastsale.data.model

/** Базовата валута на Мениджъра (напр. "EUR"). */
data class BaseCurrencyDTO(
    val currency: String? = null
)
