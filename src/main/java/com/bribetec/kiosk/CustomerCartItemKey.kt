package com.bribetec.kiosk

private class CustomerCartItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<CartLine>,
) : (Int) -> Any {
    /**
     * Passes both the index and its line, so keys can come from line data.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
