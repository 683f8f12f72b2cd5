/*
 * Adapts a per-item key function into a lookup by index into the given list.
 */
package com.example.sb

class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
