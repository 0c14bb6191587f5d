// Stands in for ObjectBox's io.objectbox.query.QueryFilter: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.query;

/** Decides in Java, after the query's conditions, whether a found entity stays in the result. */
public interface QueryFilter<T> {
    boolean keep(T entity);
}
