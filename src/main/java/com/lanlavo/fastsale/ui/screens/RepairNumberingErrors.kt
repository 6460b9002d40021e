/*
 * Delegates the numbering repair to the repository from OfflineRepository.get, and callers choose
 * the dispatcher.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository

internal suspend fun repairNumberingErrors(context: Context) =
    OfflineRepository.get(context).repairAllNumberingErrors()
