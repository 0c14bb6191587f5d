// Stands in for ObjectBox's io.objectbox.internal.IdGetter: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.internal;

/** Reads an entity's long id; 0 means the entity is not stored yet. */
public interface IdGetter<T> {
    long getId(T object);
}
