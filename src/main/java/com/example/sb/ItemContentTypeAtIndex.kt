/*
 * Adapts a per-item content-type function into a lookup by index into the given list.
 */
package com.example.sb

class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
