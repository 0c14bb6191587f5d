// Stands in for ObjectBox's Kotlin extensions (objectbox-kotlin): ObjectBox's JVM native library is not served for Arm.
package io.objectbox.kotlin

import io.objectbox.Box
import io.objectbox.query.Query
import io.objectbox.query.QueryBuilder

/** Builds a query of this box with the conditions [block] adds. */
inline fun <T> Box<T>.query(block: QueryBuilder<T>.() -> Unit): Query<T> {
    val builder = query()
    builder.block()
    return builder.build()
}
