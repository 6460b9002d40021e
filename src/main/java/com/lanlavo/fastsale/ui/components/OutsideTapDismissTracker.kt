/*
 * Tracks the screen-space rectangles of the focused field, keyed input regions and keyed exclude
 * regions, so that a tap at raw screen coordinates can be tested against all of them. Each setter
 * replaces or removes one keyed rectangle, and only the focused bounds are observable Compose
 * state.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

class OutsideTapDismissTracker {
    /** Экранные границы поля, находящегося в фокусе. */
    val focusedFieldScreenBounds: MutableState<Rect?> =
        mutableStateOf(null)

    /**
     * Keys are chosen by callers, and a null or detached layout removes its entry, so bounds from
     * layouts that are gone stop counting.
     */
    private val inputRegions = mutableMapOf<Any, Rect>()
    private val excludeRegions = mutableMapOf<Any, Rect>()

    fun updateFocused(coordinates: LayoutCoordinates?) {
        focusedFieldScreenBounds.value = coordinates?.takeIf { it.isAttached }?.toScreenRect()
    }

    fun clearFocused() {
        focusedFieldScreenBounds.value = null
    }

    fun setInputRegion(key: Any, coordinates: LayoutCoordinates?) {
        if (coordinates == null || !coordinates.isAttached) {
            inputRegions.remove(key)
            return
        }
        inputRegions[key] = coordinates.toScreenRect()
    }

    fun setExcludeRegion(key: Any, coordinates: LayoutCoordinates?) {
        if (coordinates == null || !coordinates.isAttached) {
            excludeRegions.remove(key)
            return
        }
        excludeRegions[key] = coordinates.toScreenRect()
    }

    fun hasExcludeRegions(): Boolean = excludeRegions.isNotEmpty()

    /**
     * Tries the focused bounds, then the input regions, then the exclude regions, and returns true
     * on the first containsPadded hit; with nothing tracked it returns false.
     */
    fun isInsideProtected(rawX: Float, rawY: Float, pad: Float = 12f): Boolean {
        if (focusedFieldScreenBounds.value?.containsPadded(rawX, rawY, pad) == true) return true
        if (inputRegions.values.any { it.containsPadded(rawX, rawY, pad) }) return true
        if (excludeRegions.values.any { it.containsPadded(rawX, rawY, pad) }) return true
        return false
    }
}
