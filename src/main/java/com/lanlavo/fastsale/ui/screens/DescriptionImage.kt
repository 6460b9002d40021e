package com.lanlavo.fastsale.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Снимка на стоката в описанието ѝ, от адреса, който дава Мениджърът; без снимка при грешка. */
@Composable
internal fun DescriptionImage(url: String, itemName: String) {
    val bitmap = produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                RetrofitClient.sharedHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val bytes = resp.body?.bytes()?.takeIf { resp.isSuccessful } ?: return@use null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            }.getOrNull()
        }
    }.value
    bitmap?.let { Image(it, contentDescription = itemName, modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
}
