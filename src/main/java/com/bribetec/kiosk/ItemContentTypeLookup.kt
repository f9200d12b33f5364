/*
 * Maps an index to the content type of that item.
 */
package com.bribetec.kiosk

class ItemContentTypeLookup(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return contentType(items[idx])
    }
}
