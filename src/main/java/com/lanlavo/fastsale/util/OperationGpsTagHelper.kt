/*
 * Keeps a single "GPS: lat,lon" tag at the end of note text and fills notes on operation rows.
 * currentCoordinates returns nothing unless the GPS-tag preference is on and a location permission
 * is granted. It tries a fresh fix on API 30+ for up to four seconds, then falls back to the
 * newest last-known location, formatted with six decimals. appendGpsToNote replaces an older
 * trailing tag instead of stacking a second one. enrichOperationRows first gives rows the document
 * note when they lack their own, then appends the tag to every row.
 */
package com.lanlavo.fastsale.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.lanlavo.fastsale.data.model.CreateOperationDTO

import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Дописывает GPS-метку в комментарий документа / строки (например, «GPS: 0.000000,0.000000»).
 */
object OperationGpsTagHelper {

    /** Сколько ждать свежую позицию, прежде чем взять last-known. */
    private const val FRESH_LOCATION_TIMEOUT_MS = 4_000L

    /**
     * Matches a trailing " | GPS: …" segment, where digits, dots, commas and spaces may run to the
     * end. For example, "Paid | GPS: 1.0,2.0" leaves "Paid".
     */
    private val gpsSuffixRegex = Regex("""\s*\|\s*GPS:\s*[-+]?\d[\d.,\s]*$""", RegexOption.IGNORE_CASE)
    /**
     * Matches a note that is nothing but a GPS tag.
     */
    private val gpsOnlyRegex = Regex("""^GPS:\s*[-+]?\d[\d.,\s]*$""", RegexOption.IGNORE_CASE)

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** `coordinates` в формате `lat,lon`. */
    fun appendGpsToNote(note: String?, coordinates: String?): String? {
        val coords = coordinates?.trim().orEmpty()
        // With no coordinates the note is only trimmed, and a blank note becomes null.
        if (coords.isEmpty()) return note?.trim()?.takeIf { it.isNotEmpty() }
        val tag = "GPS: $coords"
        val base = note?.trim().orEmpty()
        if (base.isEmpty()) return tag
        // A note that already ends with this exact tag is returned unchanged, so repeated
        // enrichment does not duplicate it.
        if (base.equals(tag, ignoreCase = true) ||
            base.endsWith(" | $tag", ignoreCase = true) ||
            base.endsWith(tag, ignoreCase = true)
        ) {
            return base
        }
        // Any older tag is stripped before the new one is added. For example, "Paid | GPS:
        // 1.0,2.0" with "3.000000,4.000000" gives "Paid | GPS: 3.000000,4.000000".
        val clean = stripGpsFromNote(base) ?: ""
        return if (clean.isEmpty()) tag else "$clean | $tag"
    }

    fun stripGpsFromNote(note: String?): String? {
        val raw = note?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // The suffix form is removed first, then a note that is only a tag.
        var s = raw.replace(gpsSuffixRegex, "")
        s = s.replace(gpsOnlyRegex, "").trim()
        return s.takeIf { it.isNotEmpty() }
    }

    /**
     * Runs on Dispatchers.IO. Returns null when the tag is disabled, permission is missing, or
     * there is no LocationManager.
     */
    suspend fun currentCoordinates(context: Context): String? = withContext(Dispatchers.IO) {
        if (!OperationGpsTagPreferences.isEnabled(context)) return@withContext null
        if (!hasLocationPermission(context)) return@withContext null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return@withContext null
        // getCurrentLocation exists only from API 30. The GPS provider is preferred over the
        // network provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val provider = when {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> null
            }
            if (provider != null) {
                // After four seconds withTimeoutOrNull cancels the wait and yields null. The
                // callback itself may also deliver null.
                val fixed = withTimeoutOrNull(FRESH_LOCATION_TIMEOUT_MS) {
                    suspendCancellableCoroutine<android.location.Location?> { cont ->
                        try {
                            lm.getCurrentLocation(
                                provider,
                                null,
                                ContextCompat.getMainExecutor(context)
                            ) { loc -> cont.resume(loc) }
                        } catch (_: Exception) {
                            // If the request throws, null is resumed so the last-known fallback
                            // still runs.
                            cont.resume(null)
                        }
                    }
                }
                if (fixed != null) return@withContext formatLocation(fixed)
            }
        }
        // Reached on older APIs, with no enabled provider, after a timeout, or after a null fix.
        bestLastKnownLocation(lm)?.let { formatLocation(it) }
    }

    /** Комментарий документа попадает в строки без своего комментария; затем GPS-суффикс, если включено. */
    suspend fun enrichOperationRows(
        context: Context,
        rows: List<CreateOperationDTO>,
        documentNote: String? = null
    ): List<CreateOperationDTO> {
        if (rows.isEmpty()) return rows
        val fallbackNote = documentNote?.trim()?.takeIf { it.isNotEmpty() }
        val withNote = if (fallbackNote == null) {
            rows
        } else {
            // Rows that already have a non-blank note keep it; blank or null notes get the
            // document note.
            rows.map { row ->
                if (!row.note.isNullOrBlank()) row
                else row.copy(note = fallbackNote)
            }
        }
        if (!OperationGpsTagPreferences.isEnabled(context)) return withNote
        // Coordinates are fetched once and shared by all rows.
        val coords = currentCoordinates(context)
            ?: return withNote
        return withNote.map { row -> row.copy(note = appendGpsToNote(row.note, coords)) }
    }

    suspend fun enrichNote(context: Context, note: String?): String? {
        if (!OperationGpsTagPreferences.isEnabled(context)) {
            return note?.trim()?.takeIf { it.isNotEmpty() }
        }
        val coords = currentCoordinates(context) ?: return note?.trim()?.takeIf { it.isNotEmpty() }
        return appendGpsToNote(note, coords)
    }

    /**
     * Among the enabled GPS, network and passive providers, keeps the fix with the latest time.
     * Exceptions from getLastKnownLocation make that provider be skipped.
     */
    private fun bestLastKnownLocation(lm: LocationManager): android.location.Location? {
        var best: android.location.Location? = null
        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            if (!lm.isProviderEnabled(provider)) continue
            val loc = runCatching { lm.getLastKnownLocation(provider) }.getOrNull() ?: continue
            if (best == null || loc.time > best.time) best = loc
        }
        return best
    }

    /**
     * Locale.US forces '.' as the decimal separator, so the comma only separates latitude from
     * longitude. For example, 1.5 and -2.25 give "1.500000,-2.250000".
     */
    private fun formatLocation(location: android.location.Location): String =
        String.format(Locale.US, "%.6f,%.6f", location.latitude, location.longitude)
}
