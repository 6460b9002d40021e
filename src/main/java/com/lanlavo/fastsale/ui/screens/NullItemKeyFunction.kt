package com.lanlavo.fastsale.ui.screens

// Лямбда по умолчанию для элемента списка: всегда возвращает null.
internal val nullItemKeyFn: (Any?) -> Any? = { null }
