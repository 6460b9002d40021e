/*
 * Runs a manager ping on the IO dispatcher, then publishes its outcome to Compose state on the
 * caller's dispatcher.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApiTestJob(
    private val context: Context,
    private val managerIpState: MutableState<String>,
    private val managerPortState: MutableState<String>,
    private val managerDatabaseNameState: MutableState<String>,
    private val apiTestStrongOkState: MutableState<Boolean>,
    private val apiTestPartialState: MutableState<Boolean>,
    private val apiTestingState: MutableState<Boolean>,
    private val apiTestMessageState: MutableState<String>,
) {
    suspend fun run() {
        val msg = withContext(Dispatchers.IO) {
            pingManagerAndAdvise(context, managerIpState, managerPortState, managerDatabaseNameState)
        }
        // Both flags come from substring matches in the returned text, so both may be true or both
        // false.
        apiTestStrongOkState.value = msg.contains("Връзката е ОК")
        apiTestPartialState.value = msg.contains("Сървърът отговаря")
        // Cleared only after the ping returns; an exception from it leaves this unchanged.
        apiTestingState.value = false
        apiTestMessageState.value = msg
    }
}
