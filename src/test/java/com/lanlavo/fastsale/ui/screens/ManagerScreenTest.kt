package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.stubs.manager.ManagerStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/**
 * Screens behind the licence gate, as MainActivity composes them: the real OrdersViewModel, the
 * settings pointing at the manager stand-in (object 1, user 1), a screen tall enough to show a list.
 */
@Config(qualifiers = "w411dp-h1400dp")
abstract class ManagerScreenTest {
    // A dispatching effect context, as the app's main dispatcher is: with the default unconfined one a
    // screen's coroutine would go on after withContext(Dispatchers.IO) on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    protected val context: Context = OfflineTestSupport.freshContext()
    protected val manager = ManagerStub(0).start()

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .putInt("object_id", 1)
            .putInt("user_id", 1)
            .commit()
        RetrofitClient.init(context)
    }

    protected val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    protected val viewModel = ViewModelProvider(activity)[OrdersViewModel::class.java]

    /** The view model ends with the test, so that none of its work goes on into the next one. */
    @After fun stop() {
        activity.viewModelStore.clear()
        manager.close()
    }

    /** Posts one document of [type] to the manager through the app's API; returns its number. */
    protected fun post(type: Int, partnerId: Int, vararg rows: CreateOperationDTO): Int = runBlocking {
        val lines = rows.map { it.copy(operationType = type, objectId = 1, partnerId = partnerId, userId = 1) }
        val body = RetrofitClient.apiService.createOperation(lines).body()!!.string()
        JsonParser.parseString(body).asJsonObject["document_number"].asInt
    }

    protected fun row(goodId: Int, qtty: Double, price: Double, lot: String = "NA", lotEndDate: String? = null) =
        CreateOperationDTO(goodId = goodId, qtty = qtty, priceIn = price, priceOut = price, lot = lot, lotEndDate = lotEndDate)

    /** [start] (under MainActivity's [route]) in a NavHost with MainActivity's routes the tests go on to. */
    protected fun show(route: String = "start", start: @Composable (NavHostController) -> Unit) {
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = route) {
                composable(route) { start(nav) }
                composable("order_detail/{documentNumber}", listOf(navArgument("documentNumber") { type = NavType.IntType })) {
                    OrderDetailScreen(nav, it.arguments!!.getInt("documentNumber"), viewModel)
                }
                composable("transfer_request_detail/{documentNumber}", listOf(navArgument("documentNumber") { type = NavType.IntType })) {
                    TransferRequestDetailScreen(nav, it.arguments!!.getInt("documentNumber"), viewModel)
                }
                composable("reports/transfer-requests") { TransferRequestReportsScreen(nav, viewModel) }
                composable("new_operations/transfer_request") {
                    OrderDocumentScreen(OrderDocumentKind.TransferRequest, nav, viewModel, 1, "Магазин Център", 1)
                }
            }
        }
    }

    protected fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun assertShown(vararg texts: String) = texts.forEach {
        check(compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) { "not shown: $it" }
    }

    /** The empty message of a list is shown, and only once. */
    protected fun assertEmptyOnce(message: String) {
        waitForText(message)
        compose.onAllNodesWithText(message).assertCountEquals(1)
    }
}
