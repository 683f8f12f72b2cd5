/*
 * Key function that returns null for any item, so it supplies no key.
 */
package com.example.sb

object DefaultItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
