/*
 * Copies the database name into the Compose state; the shown caller switches to the main
 * dispatcher before calling it.
 */
package com.lanlavo.fastsale.ui.screens

fun applyDatabaseNameOnMain(dbName: String, managerDatabaseName: androidx.compose.runtime.MutableState<String>) {
    managerDatabaseName.value = dbName
}
