package com.velrito.witty.model.notice;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Describes the Notice entity to the store: fifteen properties keyed by dbId, plus its cursor
 * factory and names.
 */
public final class Notice_ implements EntityInfo<Notice> {
    /**
     * Static fields initialize from top to bottom. __INSTANCE must precede the properties that
     * take it, and NoticeCursor reads their ids when it loads.
     */
    final static NoticeIdGetter __ID_GETTER = new NoticeIdGetter();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Notice_ __INSTANCE = new Notice_();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> dbId =
            new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true,
                    "dbId");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> id =
            new Property<>(__INSTANCE, 1, 2,
                    String.class, "id");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> createdTime =
            new Property<>(__INSTANCE, 2, 3,
                    long.class, "createdTime");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> type =
            new Property<>(__INSTANCE, 3, 4,
                    int.class, "type");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> sender =
            new Property<>(__INSTANCE, 4, 5,
                    String.class, "sender");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> target =
            new Property<>(__INSTANCE, 5, 6,
                    String.class, "target");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> title =
            new Property<>(__INSTANCE, 6, 7,
                    String.class, "title");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> content =
            new Property<>(__INSTANCE, 7, 8, String.class, "content");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> outTitle =
            new Property<>(__INSTANCE, 8, 9, String.class, "outTitle");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> outContent =
            new Property<>(__INSTANCE, 9, 10, String.class, "outContent");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> extra =
            new Property<>(__INSTANCE, 10, 18, String.class, "extra");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> url =
            new Property<>(__INSTANCE, 11, 12, String.class, "url");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> sound =
            new Property<>(__INSTANCE, 12, 13, String.class, "sound");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> flow =
            new Property<>(__INSTANCE, 13, 14, String.class, "flow");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> isRead =
            new Property<>(__INSTANCE, 14, 16, boolean.class, "isRead");

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    @SuppressWarnings("unchecked")
    public final static Property<Notice>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            id,
            createdTime,
            type,
            sender,
            target,
            title,
            content,
            outTitle,
            outContent,
            extra,
            url,
            sound,
            flow,
            isRead
    };

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Notice> __ID_PROPERTY = dbId;

    /**
     * The key is the long dbId. The String id property is an ordinary column, not the key.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Property<Notice> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Returns the dbId of the given entity object.
     */
    static final class NoticeIdGetter implements IdGetter<Notice> {
        @Override
        public long getId(Notice object) {
            // Returns the key that NoticeCursor.put writes back after storing.
            return object.getDbId();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IdGetter<Notice> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the shared array, not a copy. The array follows the ordinals 0 to 14, but the
     * property ids do not follow that order. For example, extra has ordinal 10 and id 18, and url
     * has ordinal 11 and id 12.
     */
    @Override
    public Property<Notice>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<Notice> getCursorFactory() {
        // One factory instance serves every call and creates NoticeCursor objects.
        return __CURSOR_FACTORY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        // The database name and the entity name are both "Notice".
        return __DB_NAME;
    }

    @Override
    public Class<Notice> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __DB_NAME = "Notice";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __ENTITY_NAME = "Notice";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Class<Notice> __ENTITY_CLASS = Notice.class;

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static CursorFactory<Notice> __CURSOR_FACTORY = new NoticeCursor.Factory();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static int __ENTITY_ID = 11;
}
