package com.bribetec.kiosk

/**
 * Content type mapper for regular font options.
 */
object FontItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every font row the same default content type.
     */
    override fun invoke(any: Any?): Nothing? = null
}
