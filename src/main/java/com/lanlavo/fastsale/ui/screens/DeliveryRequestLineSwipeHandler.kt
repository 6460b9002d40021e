/*
 * Sums the horizontal movement of one drag gesture and reports the line only when the gesture ends
 * at least 120 pixels left of where it began.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanlavo.fastsale.data.model.OperationDTO

/** Left-swipe on a delivery-request line passes the line to [onPickOperationLine]. */
internal class DeliveryRequestLineSwipeHandler(
    private val onPickOperationLine: (OperationDTO) -> Unit,
    private val line: OperationDTO,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reset on every drag start so an earlier gesture never carries over; leftward deltas are
        // negative, so -50, -40 and -35 sum to -125 and pass the check.
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { totalDrag = 0f },
            onDragEnd = {
                if (totalDrag <= -120f) {
                    onPickOperationLine(line)
                }
            },
            onHorizontalDrag = { _: PointerInputChange, dragAmount: Float ->
                totalDrag += dragAmount
            },
        )
    }
}
