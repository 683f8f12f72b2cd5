/*
 * Adapts a per-item content-type function to lookup by index in a fixed list.
 */
package com.example.sb

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
