package com.velrito.witty.net.http.response

/**
 * 空数据，用于
 * 在不接受后台返回的数据时，传此类型
 */
class BlankModel
