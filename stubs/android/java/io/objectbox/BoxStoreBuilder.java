// Stands in for ObjectBox's io.objectbox.BoxStoreBuilder: ObjectBox's JVM native library is not served for Arm.
package io.objectbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Opens a store whose files lie in baseDirectory/name. */
public class BoxStoreBuilder {
    final byte[] model;
    final List<EntityInfo<?>> entities = new ArrayList<>();
    File baseDirectory;
    String name;

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    /** The callers always name baseDirectory, so the context is not needed to find one. */
    public BoxStoreBuilder androidContext(Object context) {
        return this;
    }

    public BoxStoreBuilder baseDirectory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
        return this;
    }

    public BoxStoreBuilder name(String name) {
        this.name = name;
        return this;
    }

    public BoxStore build() {
        return new BoxStore(this);
    }
}
