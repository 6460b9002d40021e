package com.lanlavo.fastsale.ui.viewmodel

/** Дни покритие за искане за вътрешно преместване. */
enum class TransferRequestCoverDays(val days: Int, val label: String) {
    /**
     * The days value is the number of days of cover; the label is the display text.
     */
    THREE(3, "3 дни покритие"),
    SEVEN(7, "7 дни покритие")
}
