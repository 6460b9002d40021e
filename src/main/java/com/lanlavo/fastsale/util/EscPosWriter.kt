package com.lanlavo.fastsale.util

import com.lanlavo.fiscal.ThermalEscPosProfile
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Построява ESC/POS байтовете за термален принтер: текст в избраната кодова таблица
 * ([ThermalEscPosProfile]), подравняване, удебеляване, двоен размер, подаване и рязане.
 * Протокол "DATECS" (преносими принтери без нож) завършва с подаване на хартия вместо рязане.
 */
internal class EscPosWriter(thermalProtocol: String?, codePageId: String?, paperMm: Int) {
    /** Characters per line in font A: 32 on 58 mm paper, 48 on 79/80 mm paper. */
    val width: Int = if (paperMm in 1..60) 32 else 48

    private val out = ByteArrayOutputStream()
    private val hasCutter = !thermalProtocol.equals("DATECS", ignoreCase = true)
    private var charset: Charset = Charsets.US_ASCII

    init {
        raw(ESC, '@'.code)
        codePage(codePageFor(codePageId))
    }

    fun codePage(page: ThermalEscPosProfile.CodePage) = apply {
        charset = Charset.forName(page.charsetName)
        raw(ESC, 't'.code, page.escPosTable)
    }

    fun align(center: Boolean = false, right: Boolean = false) = apply {
        raw(ESC, 'a'.code, if (center) 1 else if (right) 2 else 0)
    }

    fun bold(on: Boolean) = apply { raw(ESC, 'E'.code, if (on) 1 else 0) }

    fun doubleSize(on: Boolean) = apply { raw(GS, '!'.code, if (on) 0x11 else 0) }

    fun line(text: String = "") = apply {
        out.write(text.toByteArray(charset))
        out.write(LF)
    }

    /** [left] and [right] on one line, [right] flush with the edge; a long [left] wraps above. */
    fun columns(left: String, right: String) = apply {
        val room = width - right.length - 1
        if (left.length <= room) {
            line(left.padEnd(width - right.length) + right)
        } else {
            wrap(left).forEach { line(it) }
            line(right.padStart(width))
        }
    }

    fun wrap(text: String): List<String> = text.chunked(width).ifEmpty { listOf("") }

    fun separator(ch: Char = '-') = line(ch.toString().repeat(width))

    fun feed(lines: Int) = apply { raw(ESC, 'd'.code, lines) }

    /** Feeds past the tear bar and, where the printer has a cutter, cuts. */
    fun cut() = apply {
        if (hasCutter) raw(GS, 'V'.code, 66, 3) else feed(4)
    }

    fun raw(vararg bytes: Int) = apply { bytes.forEach { out.write(it) } }

    fun bytes(): ByteArray = out.toByteArray()

    companion object {
        const val ESC = 0x1B
        const val GS = 0x1D
        const val LF = 0x0A

        /**
         * The saved code page: one of [ThermalEscPosProfile.codePages] by its id or its table, or a
         * table number typed in the settings (0–255, text in the first page's charset); the first
         * page when unknown.
         */
        fun codePageFor(id: String?): ThermalEscPosProfile.CodePage {
            val table = id?.trim()?.toIntOrNull()?.takeIf { it in 0..255 }
            return ThermalEscPosProfile.codePages.firstOrNull { it.id.equals(id?.trim(), ignoreCase = true) || it.escPosTable == table }
                ?: table?.let { ThermalEscPosProfile.codePages.first().copy(id = "$it", escPosTable = it) }
                ?: ThermalEscPosProfile.codePages.first()
        }
    }
}
