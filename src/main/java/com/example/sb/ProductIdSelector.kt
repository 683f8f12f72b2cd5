/*
 * Singleton function that maps a product to its id.
 */
package com.example.sb

object ProductIdSelector:(Product)-> Any? {
    override fun invoke(it: Product): Any? {
        return it.id
    }

}
