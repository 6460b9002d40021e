/*
 * Pairs each order document kind with an operation type, title and purchase flag. Sale and
 * Transfer share type 2, and only Delivery is a purchase document.
 */
package com.lanlavo.fastsale.ui.screens

enum class OrderDocumentKind(
    val operationType: Int,
    val title: String,
    val isPurchaseDoc: Boolean
) {
    Sale(2, "Продажба", false),
    Delivery(1, "Доставка", true),
    Transfer(2, "Трансфер", false),
    Revision(4, "Ревизия", false),
    TransferRequest(19, "Заявка за трансфер", false),
    StornoCredit(27, "Сторно/КИ", false);
}
