/*
 * Builds and caches the Retrofit services for the manager server, all using one base URL resolved
 * from preferences. init keeps the application context and, when the resolved URL differs from the
 * current one, drops the cached services and the shared client so the next getter call rebuilds
 * them against the new URL. Every client from buildClient runs one interceptor that adds app
 * identity, connection mode and last offline sync headers, adds device credentials on proxy,
 * mobile-app and bootstrap paths, and re-wraps POST/PUT bodies. apiService uses the shared
 * default-timeout client, while syncApiService, and heavyApiService through it, get a separate
 * client with longer limits.
 */
package com.lanlavo.fastsale.data.network

import android.content.Context
import com.lanlavo.fastsale.util.ManagerEndpoint
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import com.lanlavo.fastsale.util.OfflineConnectionMode
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    /**
     * Built lazily by apiService with double-checked locking on this object; init nulls it so the
     * next read picks up a changed base URL.
     */
    @Volatile private var cachedApiService: MicroinvestApiService? = null
    /**
     * Used as it stands if a service is requested before init; a later change reaches built
     * services only through the cache reset in init.
     */
    private var baseUrl = "http://192.168.0.77:18701/"
    /**
     * Kept so the interceptor can read preferences; while it is null, requests carry only the
     * fixed app headers.
     */
    private var appContext: Context? = null
    /**
     * Default-timeout client reused by apiService; init clears it together with the cached
     * services.
     */
    @Volatile private var sharedOkHttp: OkHttpClient? = null
    private val httpClientLock = Any()

    /** Време за връзка; четене/писане за тежки заявки. */
    private const val DEFAULT_CONNECT_TIMEOUT_SEC = 8L
    /**
     * Applies to both read and write on the sync client, under the overall SYNC_CALL_TIMEOUT_SEC
     * limit.
     */
    private const val HEAVY_READ_WRITE_TIMEOUT_SEC = 120L

    /** Bulk POST + sync-seen — отделен OkHttpClient. */
    private const val SYNC_CONNECT_TIMEOUT_SEC = 15L
    /**
     * Caps a whole sync call from connect to the end of the response body; buildClient applies it
     * because it is above zero.
     */
    private const val SYNC_CALL_TIMEOUT_SEC = 150L

    /**
     * Also reached through heavyApiService; cleared by init together with cachedApiService.
     */
    @Volatile private var cachedSyncApiService: MicroinvestApiService? = null

    fun init(context: Context) {
        // The application context, not the caller's, is kept because this object lives for the
        // whole process.
        appContext = context.applicationContext
        val resolved = ManagerEndpoint.fromPrefs(context).baseUrl
        synchronized(this) {
            // Caches are dropped only on a real change, so repeated init calls with the same
            // endpoint keep the existing clients and connection pools.
            if (resolved != baseUrl) {
                baseUrl = resolved
                cachedApiService = null
                cachedSyncApiService = null
                sharedOkHttp = null
            }
        }
    }

    /** Използва същия клиент като sync (read/write 120 s). */
    val heavyApiService: MicroinvestApiService get() = syncApiService

    /**
     * Each call creates a new client with its own pool; the defaults give 30 s read and write, an
     * 8 s connect limit and no call limit.
     */
    private fun buildClient(
        readTimeoutSec: Long = 30L,
        writeTimeoutSec: Long = 30L,
        connectTimeoutSec: Long = DEFAULT_CONNECT_TIMEOUT_SEC,
        callTimeoutSec: Long = 0L
    ): OkHttpClient {
        val interceptor = Interceptor { chain ->
            val request = chain.request()
            // Despite its name this holds the request's encoded path, used only for the path
            // checks below.
            val baseUrl = request.url.encodedPath
            val ctx = appContext
            // header() replaces any value already set under the same name, so these app headers
            // override ones declared on the service interface.
            val builder = request.newBuilder()
                .header("X-App-Version-Code", "55")
                .header("X-App-Version-Name", "1.30")
                .header("X-App-Name", "FastSale")
                .header("X-App-Id", "com.lanlavo.fastsale")
            if (ctx != null) {
                builder.header("X-Client-Connection-Mode", OfflineConnectionMode.get(ctx))
                val lastSync = ManagerPresenceReporter.lastOfflineSyncAtMs(ctx)
                // Zero or a negative value means no recorded offline sync, so the header is left
                // out.
                if (lastSync > 0L) {
                    builder.header("X-Offline-Last-Sync-At", lastSync.toString())
                }
            }
            // Device credentials go only to paths starting with /api/proxy/ or /api/mobile-app/,
            // or containing /api/bootstrap/; other endpoints get none of these headers.
            if (ctx != null && (
                    baseUrl.startsWith("/api/proxy/") ||
                        baseUrl.startsWith("/api/mobile-app/") ||
                        baseUrl.contains("/api/bootstrap/")
                    )
            ) {
                val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                // Preferences are read on every request, so a newly saved token, device id or
                // object id applies without rebuilding the client.
                val deviceToken = prefs.getString("device_token", "") ?: ""
                val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
                val objectId = prefs.getInt("object_id", -1)
                if (deviceId.isNotEmpty()) {
                    builder.header("X-Device-Id", deviceId)
                }
                if (deviceToken.isNotEmpty()) {
                    builder.header("X-Device-Token", deviceToken)
                }
                // The -1 default and any other non-positive id leave X-Object-Id out.
                if (objectId > 0) {
                    builder.header("X-Object-Id", objectId.toString())
                }
            }
            val originalRequest = builder.build()

            // POST/PUT bodies are re-sent with a plain application/json content type.
            if (originalRequest.method == "POST" || originalRequest.method == "PUT") {
                val originalBody = originalRequest.body
                val rawBody: RequestBody? = if (originalBody != null) {
                    // The wrapper hands length and bytes straight to the original body, so only
                    // the declared content type changes.
                    object : RequestBody() {
                        override fun contentType(): MediaType? =
                            "application/json".toMediaType()

                        override fun contentLength(): Long = originalBody.contentLength()

                        override fun writeTo(sink: BufferedSink) {
                            originalBody.writeTo(sink)
                        }
                    }
                } else {
                    null
                }

                // method() with the same verb rebuilds the request around the wrapped body, and
                // Accept is set to JSON for these two methods only.
                val compatibleRequest = originalRequest.newBuilder()
                    .method(originalRequest.method, rawBody)
                    .header("Accept", "application/json")
                    .build()
                return@Interceptor chain.proceed(compatibleRequest)
            }

            // GET, DELETE and other methods go on with only the added headers.
            chain.proceed(originalRequest)
        }

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)

        // A zero value leaves OkHttp with no overall call limit, which is what sharedHttpClient
        // gets.
        if (callTimeoutSec > 0L) {
            clientBuilder.callTimeout(callTimeoutSec, TimeUnit.SECONDS)
        }

        return clientBuilder.build()
    }

    /**
     * Singleton: един ConnectionPool / dispatcher за всички manager endpoint-и.
     */
    fun sharedHttpClient(): OkHttpClient =
        sharedOkHttp ?: synchronized(httpClientLock) {
            // The second check inside the lock stops two threads that both saw null from each
            // building a client.
            sharedOkHttp ?: buildClient().also { sharedOkHttp = it }
        }

    val apiService: MicroinvestApiService get() {
        // The volatile read skips locking once the service exists; the lock is this object, the
        // same one init holds while clearing the cache.
        return cachedApiService ?: synchronized(this) {
            cachedApiService ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(sharedHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
                .also { cachedApiService = it }
        }
    }

    /** Отделен дълъг timeout за manager sync POST. */
    val syncApiService: MicroinvestApiService get() {
        return cachedSyncApiService ?: synchronized(this) {
            // Unlike apiService this builds its own client, so sync calls get a separate pool and
            // dispatcher with 15 s connect, 120 s read and write and a 150 s call limit.
            cachedSyncApiService ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(
                    buildClient(
                        readTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                        writeTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                        connectTimeoutSec = SYNC_CONNECT_TIMEOUT_SEC,
                        callTimeoutSec = SYNC_CALL_TIMEOUT_SEC
                    )
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
                .also { cachedSyncApiService = it }
        }
    }
}
