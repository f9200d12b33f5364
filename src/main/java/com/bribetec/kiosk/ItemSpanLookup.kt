/*
 * Adapts an item-based span function to the index-based grid span callback by looking up the item
 * in items first.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, idx: Int): GridItemSpan {
        return span(spanScope, items[idx])
    }
}
