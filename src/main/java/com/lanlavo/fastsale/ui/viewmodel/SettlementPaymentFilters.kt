package com.lanlavo.fastsale.ui.viewmodel

/** Посока на плащанията в справката. */
enum class SettlementPaymentDirectionFilter { ALL, INCOME, EXPENSE }

/** Начин на плащане в справката. */
enum class SettlementPaymentMethodFilter { ALL, CASH, CARD }
