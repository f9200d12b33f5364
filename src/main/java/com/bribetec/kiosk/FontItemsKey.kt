package com.bribetec.kiosk

/** Maps an item index to the key of the item at that index. */
class FontItemsKey(
    private val keyFn: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; keyFn receives the element uncast.
     */
    override fun invoke(index: Int): Any = keyFn(items[index])
}
