/*
 * Describes the Session entity to ObjectBox: its name, entity id 4, the dbId key and eleven more
 * properties, each with ordinal, property id and Java type. SessionCursor reads the property ids
 * through the named Property fields. The store gets the cursor factory and the key getter from the
 * EntityInfo methods. Each property id is its ordinal plus one, so atTime is ordinal 11 with id
 * 12.
 */
package com.velrito.witty.model.chat;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Session_ implements EntityInfo<Session> {
    public static final String __DB_NAME = "Session";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "Session";
    /**
     * Must come before the Property objects, which each take it; otherwise they would see null
     * during class initialization.
     */
    public static final Session_ __INSTANCE = new Session_();
    /**
     * dbId at ordinal 0 with id 1; the true argument marks it as the key.
     */
    public static final Property<Session> __ID_PROPERTY = new Property<Session>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
    /**
     * Entries are (ordinal, property id, type, name) at the index of their ordinal; destroy is an
     * int, and anonymous and urgent are booleans, all three later packed into long slots by
     * SessionCursor.
     */
    public static final Property<Session>[] __ALL_PROPERTIES = new Property[]{__ID_PROPERTY, new Property<Session>(__INSTANCE, 1, 2, String.class, "id"), new Property<Session>(__INSTANCE, 2, 3, String.class, "target"), new Property<Session>(__INSTANCE, 3, 4, Integer.TYPE, "type"), new Property<Session>(__INSTANCE, 4, 5, Long.TYPE, "readTime"), new Property<Session>(__INSTANCE, 5, 6, String.class, "lastInput"), new Property<Session>(__INSTANCE, 6, 7, Integer.TYPE, "lastInputType"), new Property<Session>(__INSTANCE, 7, 8, String.class, "lastAts"), new Property<Session>(__INSTANCE, 8, 9, Integer.TYPE, "destroy"), new Property<Session>(__INSTANCE, 9, 10, Boolean.TYPE, "anonymous"), new Property<Session>(__INSTANCE, 10, 11, Boolean.TYPE, "urgent"), new Property<Session>(__INSTANCE, 11, 12, Long.TYPE, "atTime")};
    /**
     * Each named field selects by index into __ALL_PROPERTIES, so these indices must follow any
     * reordering of the array.
     */
    public static final Property<Session> atTime = (Property) __ALL_PROPERTIES[11];
    public static final Property<Session> anonymous = (Property) __ALL_PROPERTIES[9];
    public static final Property<Session> dbId = (Property) __ALL_PROPERTIES[0];
    public static final Property<Session> destroy = (Property) __ALL_PROPERTIES[8];
    public static final Property<Session> id = (Property) __ALL_PROPERTIES[1];
    public static final Property<Session> lastAts = (Property) __ALL_PROPERTIES[7];
    public static final Property<Session> lastInput = (Property) __ALL_PROPERTIES[5];
    public static final Property<Session> lastInputType = (Property) __ALL_PROPERTIES[6];
    public static final Property<Session> readTime = (Property) __ALL_PROPERTIES[4];
    public static final Property<Session> target = (Property) __ALL_PROPERTIES[2];
    public static final Property<Session> type = (Property) __ALL_PROPERTIES[3];
    public static final Property<Session> urgent = (Property) __ALL_PROPERTIES[10];
    public static final Class<Session> __ENTITY_CLASS = Session.class;
    /**
     * One factory instance, returned by getCursorFactory.
     */
    public static final CursorFactory<Session> __CURSOR_FACTORY = new SessionCursor.Factory();
    /**
     * Package-private; SessionCursor keeps its own reference in ID_GETTER.
     */
    static final SessionIdGetter __ID_GETTER = new SessionIdGetter();

    public String getDbName() {
        // Returns the same literal as __DB_NAME.
        return "Session";
    }

    public Property<Session> getIdProperty() {
        return __ID_PROPERTY;
    }

    public Property<Session>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Class<Session> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getEntityName() {
        return "Session";
    }

    public IdGetter<Session> getIdGetter() {
        return __ID_GETTER;
    }

    public CursorFactory<Session> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public int getEntityId() {
        // Returns a separate literal equal to __ENTITY_ID, so both change together.
        return 4;
    }

    static final class SessionIdGetter implements IdGetter<Session> {
        SessionIdGetter() {
        }

        public long getId(Session object) {
            // The key is the numeric dbId rather than the string id property.
            return object.getDbId();
        }
    }
}
