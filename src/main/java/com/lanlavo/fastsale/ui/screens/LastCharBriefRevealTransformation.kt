package com.lanlavo.fastsale.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Masks the text like a password field; with revealLast the last character stays readable, so a
 * typed or scanned character can be checked for a moment.
 */
data class LastCharBriefRevealTransformation(val revealLast: Boolean) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val s = text.text
        val masked = buildString(s.length) {
            s.forEachIndexed { i, c -> append(if (revealLast && i == s.lastIndex) c else '\u2022') }
        }
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }
}
