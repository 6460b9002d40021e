package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PaymentDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Загрузка документов оплат с сервера и фильтрация по объекту для открытых поставок.
 * При ошибке возвращается пустой список.
 */
private suspend fun loadOutstandingPayments(
    api: MicroinvestApiService,
    opType: Int,
    partnerId: Int,
    dateFromYmd: String,
    objectId: Int
): List<PaymentDTO> = withContext(Dispatchers.IO) {
    // A missing body is treated as no documents rather than as a failure, so it never reaches
    // getOrElse.
    runCatching {
        val r = api.getPayments(opType, partnerId, dateFromYmd, 5000)
        val raw = r.body().orEmpty()
        // Документы без объекта не совпадают ни с одним объектом; тип операции проставляется из запроса.
        raw.filter { (it.objectId ?: -1) == objectId }.map { doc ->
            doc.copy(operationType = opType)
        }
    }.getOrElse { emptyList() }
}
