/*
 * Turns a fiscal-device error into a single message for the user. A Z-report error code anywhere
 * in the cause chain takes priority. Otherwise up to six throwables are checked in order:
 * connection failures are rewritten to name the address found in the text, and low-level transport
 * messages are skipped. The first other non-empty message is returned as it is, and a generic
 * message is returned if none is found.
 */
package com.lanlavo.fiscal

object FiscalErrorMessages {

    /** Кодове на грешка, при които е нужен Z отчет преди повторен опит. */
    private val zReportErrorCodes = setOf(82, 90, 91, 92, 93, 95)

    fun userMessage(error: Throwable?): String {
        if (error == null) return "Неизвестна грешка."
        if (requiresZReportBeforeRetry(error)) {
            return zReportRequiredMessage()
        }
        // Only the error and up to five of its causes are checked; blank messages are passed over.
        generateSequence(error) { it.cause }.take(6).toList().forEach { throwable ->
            val msg = throwable.message?.trim().orEmpty()
            if (msg.isNotEmpty()) {
                connectionFailureMessage(msg)?.let { return it }
                if (!isLowLevelTransportNoise(msg)) return msg
            }
        }
        return "Грешка при комуникация с фискалното устройство."
    }

    private fun connectionFailureMessage(message: String): String? {
        val lower = message.lowercase()
        val hit = lower.contains("failed to connect") ||
            lower.contains("connection refused") ||
            lower.contains("connect timed out") ||
            (lower.contains("timeout") && lower.contains("connect"))
        if (!hit) return null
        // The first run of digits and dots, followed after any non-digits by a four- or five-digit
        // number, becomes host:port; with no match the generic device wording is used.
        val ipPort = Regex("""([\d.]+)[^\d]*(\d{4,5})""")
            .find(message)
            ?.let { "${it.groupValues[1]}:${it.groupValues[2]}" }
        val target = ipPort ?: "фискалното устройство"
        return "Няма връзка с $target. Проверете IP адреса, LAN кабела/Wi‑Fi и порта " +
            "(Datecs: 3999/4999; Eltrade/Tremol: 8000/9100). " +
            "Уверете се, че телефонът и ФУ са в една мрежа."
    }

    fun requiresZReportBeforeRetry(error: Throwable?): Boolean {
        if (error == null) return false
        // Unlike userMessage, this scans the whole cause chain with no limit and ignores case.
        return generateSequence(error) { it.cause }.any { throwable ->
            val message = throwable.message.orEmpty()
            zReportErrorCodes.any { code ->
                message.contains("код $code", ignoreCase = true) ||
                    message.contains("(код $code)", ignoreCase = true)
            }
        }
    }

    fun zReportRequiredMessage(): String =
        "Фискалното устройство изисква дневен Z отчет преди сторно (код 91). " +
            "Това се случва, ако оригиналната продажба е от предишен ден или от дълго време " +
            "не е издаван Z отчет. Издайте Z отчет и повторете печата."

    /**
     * Skipping these lets a deeper, more useful cause or the generic fallback be shown.
     */
    private fun isLowLevelTransportNoise(message: String): Boolean =
        message.contains("read failed", ignoreCase = true) ||
            message.contains("read ret: -1", ignoreCase = true) ||
            message.contains("socket might closed", ignoreCase = true)
}
