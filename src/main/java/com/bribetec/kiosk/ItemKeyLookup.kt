/*
 * Maps an index to the key of the item there.
 */
package com.bribetec.kiosk

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
