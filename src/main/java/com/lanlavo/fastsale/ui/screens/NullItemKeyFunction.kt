package com.lanlavo.fastsale.ui.screens

/**
 * Always returns null, whatever the item, including a null one.
 */
object NullItemKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

// Лямбда по умолчанию для элемента списка: всегда возвращает null.
internal val nullItemKeyFn: (Any?) -> Any? = { null }
