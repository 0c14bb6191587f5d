// Part of the stand-in for ObjectBox (its JVM native library is not served for Arm): lets the query
// package reach a box's stored values and its store's lock.
package io.objectbox;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

public final class BoxAccess {
    private BoxAccess() {
    }

    /** Runs reader with the store's lock held. */
    public static <R> R read(Box<?> box, Supplier<R> reader) {
        return box.store.read(reader);
    }

    public static void write(Box<?> box, Runnable writer) {
        box.store.runInTx(writer);
    }

    /** The stored objects' values in id order; call it with the store's lock held. */
    public static Collection<? extends Map<Integer, Object>> records(Box<?> box) {
        return box.records.values();
    }

    public static <T> T entity(Box<T> box, Map<Integer, Object> values) {
        return box.read(values);
    }
}
