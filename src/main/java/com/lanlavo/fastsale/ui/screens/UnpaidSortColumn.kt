/*
 * Enum of the four sort columns: DOC, CLIENT, BALANCE and DAYS.
 */
package com.lanlavo.fastsale.ui.screens

internal enum class UnpaidSortColumn { DOC, CLIENT, BALANCE, DAYS }
