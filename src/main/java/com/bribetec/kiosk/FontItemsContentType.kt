package com.bribetec.kiosk

/** Maps an item index to the content type of the item at that index. */
class FontItemsContentType(
    private val contentTypeFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Shares FontItemsKey's index rule: an out-of-range index throws before contentTypeFn runs.
     */
    override fun invoke(index: Int): Any? = contentTypeFn(items[index])
}
