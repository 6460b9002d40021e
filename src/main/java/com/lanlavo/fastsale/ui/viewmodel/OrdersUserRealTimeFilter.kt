package com.lanlavo.fastsale.ui.viewmodel

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Времеви обхват за заявки за отчет.
 */
enum class OrdersUserRealTimeFilter(val label: String) {
    TODAY("Днес"),
    YESTERDAY("Вчера"),
    /** общо 3 дни (днес + 2 назад) */
    LAST_3_DAYS("3 дни"),
    /** общо 7 дни (днес + 6 назад) */
    LAST_7_DAYS("7 дни"),
    ALL("Всички");

    companion object {
        /**
         * This fixed-width, zero-padded format makes string order match time order.
         */
        private val sqlFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * Начало и изключващ край на периода във формат за SQL.
         * `ALL` връща (null, null) — без ограничение.
         */
        fun sqlRange(filter: OrdersUserRealTimeFilter): Pair<String?, String?> {
            // The range is computed from the device's current date in its default time zone, so
            // the result depends on when it is called.
            val today = LocalDate.now()
            return when (filter) {
                TODAY -> sqlRangeStart(today) to sqlRangeEndExclusive(today)
                YESTERDAY -> {
                    val y = today.minusDays(1)
                    sqlRangeStart(y) to sqlRangeEndExclusive(y)
                }
                LAST_3_DAYS -> {
                    // With today as D, the range runs from D-2 at 00:00:00 up to, but not
                    // including, D+1 at 00:00:00. That covers three whole days.
                    val s = today.minusDays(2)
                    sqlRangeStart(s) to sqlRangeEndExclusive(today)
                }
                LAST_7_DAYS -> {
                    val s = today.minusDays(6)
                    sqlRangeStart(s) to sqlRangeEndExclusive(today)
                }
                ALL -> null to null
            }
        }

        private fun sqlRangeStart(d: LocalDate): String =
            d.atStartOfDay().format(sqlFmt)

        /**
         * The exclusive end is midnight of the next day, so every time during endDay falls inside
         * the range.
         */
        private fun sqlRangeEndExclusive(endDay: LocalDate): String =
            endDay.plusDays(1).atStartOfDay().format(sqlFmt)

        /**
         * Периоди за избор без онлайн отчет:
         * `explicitOffline` = true → ALL вместо 7 дни, иначе с 7 дни.
         */
        fun optionsForOfflineMode(explicitOffline: Boolean): List<OrdersUserRealTimeFilter> =
            if (explicitOffline) {
                listOf(TODAY, YESTERDAY, LAST_3_DAYS, ALL)
            } else {
                listOf(TODAY, YESTERDAY, LAST_3_DAYS, LAST_7_DAYS)
            }

        /** Четирите стандартни периода за онлайн отчет. */
        fun standardOnlineReportPeriods(): List<OrdersUserRealTimeFilter> =
            listOf(TODAY, YESTERDAY, LAST_3_DAYS, LAST_7_DAYS)
    }
}
