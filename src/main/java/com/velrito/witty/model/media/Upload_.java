package com.velrito.witty.model.media;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Describes the Upload entity to the store: thirteen properties keyed by dbId, plus its cursor
 * factory and names.
 */
public final class Upload_ implements EntityInfo<Upload> {
    /**
     * Static fields initialize from top to bottom. __INSTANCE has to come before the properties
     * that receive it, and UploadCursor reads their ids when it loads.
     */
    final static UploadIdGetter __ID_GETTER = new UploadIdGetter();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Upload_ __INSTANCE = new Upload_();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> dbId =
            new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> userId =
            new Property<>(__INSTANCE, 1, 2, String.class, "userId");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> uuid =
            new Property<>(__INSTANCE, 2, 3, String.class, "uuid");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> path =
            new Property<>(__INSTANCE, 3, 4, String.class, "path");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> ext =
            new Property<>(__INSTANCE, 4, 5, String.class, "ext");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> digest =
            new Property<>(__INSTANCE, 5, 6, String.class, "digest");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> uploadServer =
            new Property<>(__INSTANCE, 6, 7, String.class, "uploadServer");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> blockCount =
            new Property<>(__INSTANCE, 7, 8, int.class, "blockCount");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> currentBlock =
            new Property<>(__INSTANCE, 8, 9, int.class, "currentBlock");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> url =
            new Property<>(__INSTANCE, 9, 10, String.class, "url");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> fileLength =
            new Property<>(__INSTANCE, 10, 11, long.class, "fileLength");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> blockSize =
            new Property<>(__INSTANCE, 11, 12, int.class, "blockSize");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> successBlocks =
            new Property<>(__INSTANCE, 12, 13, String.class, "successBlocks");

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    @SuppressWarnings("unchecked")
    public final static Property<Upload>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            userId,
            uuid,
            path,
            ext,
            digest,
            uploadServer,
            blockCount,
            currentBlock,
            url,
            fileLength,
            blockSize,
            successBlocks
    };

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Upload> __ID_PROPERTY = dbId;

    /**
     * The key is the long dbId. userId and uuid are plain String columns, not keys.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Property<Upload> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Returns the dbId of the given entity object.
     */
    static final class UploadIdGetter implements IdGetter<Upload> {
        @Override
        public long getId(Upload object) {
            // Reads the key that UploadCursor.put writes back with setDbId.
            return object.getDbId();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IdGetter<Upload> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the shared array, not a copy, so changes to it reach every caller. Each property
     * sits at the index of its ordinal. For example, blockCount has ordinal 7 and sits at index 7,
     * while its property id is 8.
     */
    @Override
    public Property<Upload>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<Upload> getCursorFactory() {
        // The same factory instance serves every call and builds UploadCursor objects.
        return __CURSOR_FACTORY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        // The database name and the entity name are both "Upload".
        return __DB_NAME;
    }

    @Override
    public Class<Upload> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __DB_NAME = "Upload";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __ENTITY_NAME = "Upload";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Class<Upload> __ENTITY_CLASS = Upload.class;

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static CursorFactory<Upload> __CURSOR_FACTORY = new UploadCursor.Factory();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static int __ENTITY_ID = 5;
}
