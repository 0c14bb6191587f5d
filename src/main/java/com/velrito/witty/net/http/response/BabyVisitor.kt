/*
 * Response item that pairs a creation timestamp with its text.
 */
package com.velrito.witty.net.http.response

class BabyVisitor {
    var createdTime = 0L
    var text = ""
}
