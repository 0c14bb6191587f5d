// Stands in for ObjectBox's io.objectbox.Box: ObjectBox's JVM native library is not served for Arm.
package io.objectbox;

import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The stored objects of one entity: each a map of property id to value (strings as String, numbers
 * and booleans as Long), keyed by its long id. New objects (id 0) get the next id; ids are not
 * handed out twice. Objects are rebuilt through the entity's constructor that takes every property
 * in getAllProperties() order.
 */
public class Box<T> {
    final BoxStore store;
    final EntityInfo<T> info;
    private final File file;
    private final Set<Integer> unique;
    final TreeMap<Long, HashMap<Integer, Object>> records = new TreeMap<>();
    private long lastId;
    private Cursor<T> cursor;
    private Constructor<?> constructor;

    Box(BoxStore store, EntityInfo<T> info, File file) {
        this.store = store;
        this.info = info;
        this.file = file;
        unique = store.uniqueProperties(info);
        load();
    }

    /** Stores the entity (inserts it if its id is 0, which the cursor then sets) and returns its id. */
    public long put(T entity) {
        long[] id = new long[1];
        store.runInTx(() -> id[0] = cursor().put(entity));
        return id[0];
    }

    public void put(Collection<T> entities) {
        store.runInTx(() -> {
            for (T entity : entities) {
                cursor().put(entity);
            }
        });
    }

    public void remove(T entity) {
        store.runInTx(() -> {
            records.remove(info.getIdGetter().getId(entity));
            store.changed(this);
        });
    }

    public void remove(Collection<T> entities) {
        store.runInTx(() -> {
            for (T entity : entities) {
                records.remove(info.getIdGetter().getId(entity));
            }
            store.changed(this);
        });
    }

    public void removeAll() {
        store.runInTx(() -> {
            records.clear();
            store.changed(this);
        });
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    private Cursor<T> cursor() {
        if (cursor == null) {
            cursor = info.getCursorFactory().createCursor(new Transaction(), Cursor.HANDLES.incrementAndGet(), store);
        }
        return cursor;
    }

    void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** Called by the cursor with one object's values; returns the id the object is stored under. */
    long store(long id, HashMap<Integer, Object> values) {
        for (int property : unique) {
            Object value = values.get(property);
            for (Map.Entry<Long, HashMap<Integer, Object>> record : records.entrySet()) {
                if (value != null && record.getKey() != id && value.equals(record.getValue().get(property))) {
                    throw new UniqueViolationException("Unique property " + property + " of " + info.getEntityName()
                            + " already holds " + value);
                }
            }
        }
        if (id == 0) {
            id = ++lastId;
        } else {
            lastId = Math.max(lastId, id);
        }
        values.put(info.getIdProperty().id, id);
        records.put(id, values);
        store.changed(this);
        return id;
    }

    /** Rebuilds the entity stored as these values. */
    T read(Map<Integer, Object> values) {
        Property<T>[] properties = info.getAllProperties();
        Object[] arguments = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            arguments[i] = convert(properties[i].type, values.get(properties[i].id));
        }
        try {
            return info.getEntityClass().cast(constructor().newInstance(arguments));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + info.getEntityName(), e);
        }
    }

    private Constructor<?> constructor() {
        if (constructor == null) {
            Property<T>[] properties = info.getAllProperties();
            for (Constructor<?> candidate : info.getEntityClass().getDeclaredConstructors()) {
                Class<?>[] types = candidate.getParameterTypes();
                boolean matches = types.length == properties.length;
                for (int i = 0; matches && i < types.length; i++) {
                    matches = types[i] == properties[i].type;
                }
                if (matches) {
                    candidate.setAccessible(true);
                    constructor = candidate;
                    return candidate;
                }
            }
            throw new IllegalStateException(info.getEntityName() + " has no constructor taking all its properties");
        }
        return constructor;
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null) {
            return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : type == boolean.class ? false : null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return ((Number) value).longValue() != 0;
        }
        return value;
    }

    /** (Re)reads the box from its file; no file means an empty box. */
    @SuppressWarnings("unchecked")
    void load() {
        records.clear();
        lastId = 0;
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            lastId = in.readLong();
            records.putAll((Map<Long, HashMap<Integer, Object>>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(lastId);
            out.writeObject(records);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
