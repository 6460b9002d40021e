package com.lanlavo.fastsale.data.local.offline

/**
 * Прогресс оффлайн-цикла.
 * @param step текущий шаг 0..[totalSteps]
 * @param pendingCounts актуальные счётчики «не отправлено»
 */
data class OfflineSyncProgress(
    val step: Int,
    val totalSteps: Int,
    val message: String,
    val pendingCounts: OfflinePendingCounts = OfflinePendingCounts.ZERO,
) {
    /**
     * A totalSteps of zero or less gives 0, and a step at or past totalSteps clamps to 1; step 3
     * of 4 gives 0.75.
     */
    val fraction: Float
        get() = if (totalSteps <= 0) 0f else if (step >= totalSteps) 1f else step.toFloat() / totalSteps.toFloat()
}
