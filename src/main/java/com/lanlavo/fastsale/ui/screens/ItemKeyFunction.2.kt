package com.lanlavo.fastsale.ui.screens

/**
 * Ключ элемента списка по его индексу.
 */
class ItemKeyFunction(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key receives the element rather than the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
