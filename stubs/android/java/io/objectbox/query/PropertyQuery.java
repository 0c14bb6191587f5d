// Stands in for ObjectBox's io.objectbox.query.PropertyQuery: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.query;

import java.util.function.Supplier;

/** One property's value of the first object the query finds; null when it finds none. */
public class PropertyQuery {
    private final Supplier<Object> value;

    PropertyQuery(Supplier<Object> value) {
        this.value = value;
    }

    public Long findLong() {
        Number found = (Number) value.get();
        return found == null ? null : found.longValue();
    }

    public Boolean findBoolean() {
        Number found = (Number) value.get();
        return found == null ? null : found.longValue() != 0;
    }
}
