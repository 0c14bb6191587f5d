/*
 * Generic page of results: page metadata with total, index and page size, plus the items.
 */
package com.velrito.witty.net.http.response

class PageResult<T> {

    var page: Page = Page(0, 0, 0)

    var data: List<T> = emptyList()

    data class Page(
        var total: Int,
        var index: Int,
        var pageSize: Int
    )
}
