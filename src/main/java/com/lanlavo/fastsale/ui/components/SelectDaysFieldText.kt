/*
 * Selects the whole text of the Days field after a short wait, but only if the field had focus
 * when this was called.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

/** Выделяет весь текст в поле «Дней», если оно в фокусе. */
internal suspend fun selectDaysFieldTextWhenFocused(
    daysHasFocus: MutableState<Boolean>,
    daysField: MutableState<TextFieldValue>,
) {
    if (!daysHasFocus.value) return
    delay(80)
    // The text is read after the wait, so the selection covers whatever the text is then; for
    // example, "14" gives the range 0 to 2.
    val current = daysField.value
    daysField.value = current.copy(selection = TextRange(0, current.text.length))
}
