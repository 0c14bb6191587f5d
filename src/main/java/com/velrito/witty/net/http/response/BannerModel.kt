package com.velrito.witty.net.http.response

/**
 * 轮播图，url 为点击后打开的链接
 */
class BannerModel {
    var title: String? = null
    var image: String? = null
    var url: String? = null
    /**
     * Where the home page shows it: 0 in the top carousel, 1 among the content cards
     */
    var position: Int = 0
}
