// Stands in for ObjectBox's io.objectbox.ModelBuilder: ObjectBox's JVM native library is not served for Arm.
package io.objectbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Collects the model that MyObjectBox describes. build() hands BoxStoreBuilder, as bytes, the
 * flags of each entity's properties (entity name to property id to flags); ids and uids beyond
 * that are not needed by this stand-in.
 */
public class ModelBuilder {
    private final HashMap<String, HashMap<Integer, Integer>> flags = new HashMap<>();

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        HashMap<Integer, Integer> entityFlags = new HashMap<>();
        flags.put(name, entityFlags);
        return new EntityBuilder(entityFlags);
    }

    public byte[] build() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(flags);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public class EntityBuilder {
        private final HashMap<Integer, Integer> entityFlags;

        EntityBuilder(HashMap<Integer, Integer> entityFlags) {
            this.entityFlags = entityFlags;
        }

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder(entityFlags);
        }

        public ModelBuilder entityDone() {
            return ModelBuilder.this;
        }
    }

    public static class PropertyBuilder {
        private final HashMap<Integer, Integer> entityFlags;
        private int id;

        PropertyBuilder(HashMap<Integer, Integer> entityFlags) {
            this.entityFlags = entityFlags;
        }

        public PropertyBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public PropertyBuilder flags(int flags) {
            entityFlags.put(id, flags);
            return this;
        }

        public PropertyBuilder indexId(int id, long uid) {
            return this;
        }
    }
}
