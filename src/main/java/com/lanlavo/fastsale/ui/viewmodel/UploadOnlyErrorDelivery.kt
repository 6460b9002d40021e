/*
 * Delivers a failed Result to onDone, wrapping the message in an IllegalStateException.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.offline.OfflineSyncOutcome
import kotlin.jvm.internal.Ref

internal class UploadOnlyErrorDelivery(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val msg: Ref.ObjectRef<String>,
) {
    /**
     * msg.element is read only when run executes, so later writes to the holder change the
     * message.
     */
    fun run() = onDone(Result.failure(IllegalStateException(msg.element)))
}
