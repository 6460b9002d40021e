/*
 * Resets the offline singletons before a test so that test gets a new Room database and
 * repository. The test then uses the application context returned by freshContext.
 */
package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import androidx.test.core.app.ApplicationProvider

/** Robolectric keeps statics between tests: the singletons are dropped so each test opens its own database. */
internal object OfflineTestSupport {
    private val singletons = listOf(
        "com.lanlavo.fastsale.data.local.offline.OfflineRoomDatabase",
        "com.lanlavo.fastsale.data.local.offline.OfflineRepository",
        "com.lanlavo.fastsale.data.local.OfflineOrderRepository",
    )

    fun freshContext(): Context {
        for (name in singletons) {
            // A class with no INSTANCE field, or one that cannot be loaded, is skipped.
            val field = runCatching { Class.forName(name).getDeclaredField("INSTANCE") }.getOrNull() ?: continue
            field.isAccessible = true
            (field.get(null) as? OfflineRoomDatabase)?.close()
            field.set(null, null)
        }
        return ApplicationProvider.getApplicationContext()
    }
}
