/*
 * Checks that SyncScheduler queues both the periodic sync and the immediate sync as unique work
 * that waits for a connected network, and that it queues neither once the explicit offline mode is
 * stored. A test WorkManager backed by a SynchronousExecutor is installed before each test, so the
 * work info of each unique name can be read back directly.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var workManager: WorkManager

    /**
     * The helper has to install the test instance before getInstance and before any scheduling
     * call.
     */
    @Before
    fun testWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        workManager = WorkManager.getInstance(context)
    }

    /**
     * Blocks on the returned future; an empty list means nothing was enqueued under that name.
     */
    private fun unique(name: String): List<WorkInfo> = workManager.getWorkInfosForUniqueWork(name).get()

    @Test
    fun periodicAndImmediateSyncWaitForTheNetwork() {
        SyncScheduler.schedulePeriodic(context)
        SyncScheduler.triggerImmediate(context)

        val periodic = unique("offline_sync_periodic").single()
        val immediate = unique("offline_sync_immediate").single()
        for (work in listOf(periodic, immediate)) {
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        }
        // 15 × 60,000 ms = 900,000 ms, a 15-minute repeat interval.
        assertEquals(15 * 60_000L, periodic.periodicityInfo!!.repeatIntervalMillis)

        // A second trigger while one waits keeps the waiting one.
        SyncScheduler.triggerImmediate(context)
        assertEquals(immediate.id, unique("offline_sync_immediate").single().id)
    }

    @Test
    fun explicitOfflineModeQueuesNoSync() {
        // Written before both schedule calls, so both of them see the offline mode.
        AppUserPreferences.putString(context, OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE)
        SyncScheduler.schedulePeriodic(context)
        SyncScheduler.triggerImmediate(context)
        assertTrue(unique("offline_sync_periodic").isEmpty())
        assertTrue(unique("offline_sync_immediate").isEmpty())
    }
}
