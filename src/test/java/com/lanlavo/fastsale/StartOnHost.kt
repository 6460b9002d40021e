package com.lanlavo.fastsale

import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start on its host, Robolectric (run by the README's start command, not by the test run):
 * the application is created from the manifest and its onCreate runs.
 */
@RunWith(RobolectricTestRunner::class)
class StartOnHost {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<FastSaleApplication>()
        println("FastSaleApplication started: ${app.packageName}, diagnostics in ${app.cacheDir}/diagnostics")
    }
}
