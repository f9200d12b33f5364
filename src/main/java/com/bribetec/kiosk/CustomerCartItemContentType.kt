package com.bribetec.kiosk

private class CustomerCartItemContentType(
    private val items: List<CartLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws on an out-of-range index; every line shares one null type.
        items[index]
        return null
    }
}
