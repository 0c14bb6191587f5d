// Stands in for ObjectBox's io.objectbox.BoxStore: ObjectBox's JVM native library is not served for Arm.
package io.objectbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A store of boxes kept in memory and written, one file per entity, to its directory. Every read
 * and write holds the store's lock; writes run in runInTx, whose outermost call writes the changed
 * boxes to their files, or, if it throws, reads them back from their files.
 */
public class BoxStore {
    /** The model's flag for a unique property. */
    private static final int UNIQUE = 32;
    private static final Set<String> OPEN_DIRECTORIES = new HashSet<>();

    private final File directory;
    private final Map<Class<?>, EntityInfo<?>> entities = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> flags;
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private final Set<Box<?>> changedBoxes = new LinkedHashSet<>();
    private int txDepth;
    private volatile boolean closed;

    @SuppressWarnings("unchecked")
    BoxStore(BoxStoreBuilder builder) {
        directory = new File(builder.baseDirectory, builder.name);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(builder.model))) {
            flags = (Map<String, Map<Integer, Integer>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Unreadable model", e);
        }
        for (EntityInfo<?> info : builder.entities) {
            entities.put(info.getEntityClass(), info);
        }
        synchronized (OPEN_DIRECTORIES) {
            if (!OPEN_DIRECTORIES.add(directory.getAbsolutePath())) {
                throw new IllegalStateException("Another BoxStore is still open for " + directory);
            }
        }
        directory.mkdirs();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
            if (info == null) {
                throw new IllegalArgumentException(entityClass + " is not an entity of this store");
            }
            box = new Box<>(this, info, new File(directory, info.getDbName() + ".box"));
            boxes.put(entityClass, box);
        }
        return box;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void runInTx(Runnable runnable) {
        checkOpen();
        txDepth++;
        boolean done = false;
        try {
            runnable.run();
            done = true;
        } finally {
            if (--txDepth == 0) {
                for (Box<?> box : changedBoxes) {
                    if (done) {
                        box.save();
                    } else {
                        box.load();
                    }
                }
                changedBoxes.clear();
            }
        }
    }

    /** Each call already writes its changes to the files, so a thread holds nothing to release. */
    public void closeThreadResources() {
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            for (Box<?> box : boxes.values()) {
                box.close();
            }
            synchronized (OPEN_DIRECTORIES) {
                OPEN_DIRECTORIES.remove(directory.getAbsolutePath());
            }
        }
    }

    /** Deletes the store's directory and files; the store must be closed first. */
    public boolean deleteAllFiles() {
        if (!closed) {
            throw new IllegalStateException("Close the store before deleting its files");
        }
        File[] files = directory.listFiles();
        boolean deleted = true;
        if (files != null) {
            for (File file : files) {
                deleted &= file.delete();
            }
        }
        return directory.delete() && deleted;
    }

    synchronized <R> R read(Supplier<R> reader) {
        checkOpen();
        return reader.get();
    }

    void changed(Box<?> box) {
        changedBoxes.add(box);
    }

    /** The ids of the entity's properties that the model marks unique. */
    Set<Integer> uniqueProperties(EntityInfo<?> info) {
        Set<Integer> unique = new HashSet<>();
        Map<Integer, Integer> entityFlags = flags.get(info.getEntityName());
        if (entityFlags != null) {
            for (Map.Entry<Integer, Integer> flag : entityFlags.entrySet()) {
                if ((flag.getValue() & UNIQUE) != 0) {
                    unique.add(flag.getKey());
                }
            }
        }
        return unique;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Store is closed");
        }
    }
}
