/*
 * Prefixes a string with an https or http scheme.
 */
@file:JvmName("UrlProviderKt")

package com.velrito.witty.net.http

val String.https: String
    get() = "https://$this"

val String.http: String
    get() = "http://$this"
