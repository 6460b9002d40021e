package com.lanlavo.fiscal

/**
 * Кодови таблици на термо принтер (ESC t n) за кирилица. При калибриране принтерът отпечатва по
 * един ред на таблица с [CodePage.calibrateMark] отпред и операторът избира четливия.
 */
object ThermalEscPosProfile {

    data class CodePage(val id: String, val escPosTable: Int, val charsetName: String, val calibrateMark: String)

    val codePages: List<CodePage> = listOf(
        CodePage("CP1251_DATECS", 46, "windows-1251", "1"),
        CodePage("CP866", 17, "IBM866", "2"),
    )
}
