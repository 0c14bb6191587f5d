/*
 * Describes the Message entity to ObjectBox: its name, entity id 3, the dbId key and twenty-three
 * more properties, each with ordinal, property id and Java type. MessageCursor reads property ids
 * from the named Property fields to tag each value it writes. The store obtains the cursor factory
 * and the key getter through the EntityInfo methods. Every property id here is its ordinal plus
 * one, so sendTime is ordinal 3 with id 4.
 */
package com.velrito.witty.model.chat;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Message_ implements EntityInfo<Message> {
    public static final String __DB_NAME = "Message";
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "Message";
    /**
     * Built before the Property objects, each of which takes it; declared later, they would
     * receive null during class initialization.
     */
    public static final Message_ __INSTANCE = new Message_();
    /**
     * Ordinal 0, id 1, a primitive long named dbId in Java and in the store; the true argument
     * marks it as the key.
     */
    public static final Property<Message> __ID_PROPERTY = new Property<Message>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
    /**
     * Entries are (ordinal, property id, type, name) at the index equal to their ordinal;
     * anonymous and urgent are Boolean.TYPE, while destroy, sessionType, source, status and type
     * are Integer.TYPE.
     */
    public static final Property<Message>[] __ALL_PROPERTIES = new Property[]{__ID_PROPERTY, new Property<Message>(__INSTANCE, 1, 2, String.class, "id"), new Property<Message>(__INSTANCE, 2, 3, String.class, "version"), new Property<Message>(__INSTANCE, 3, 4, Long.TYPE, "sendTime"), new Property<Message>(__INSTANCE, 4, 5, Long.TYPE, "readTime"), new Property<Message>(__INSTANCE, 5, 6, String.class, "content"), new Property<Message>(__INSTANCE, 6, 7, String.class, "url"), new Property<Message>(__INSTANCE, 7, 8, String.class, "sessionId"), new Property<Message>(__INSTANCE, 8, 9, Integer.TYPE, "sessionType"), new Property<Message>(__INSTANCE, 9, 10, String.class, "sender"), new Property<Message>(__INSTANCE, 10, 11, String.class, "senderName"), new Property<Message>(__INSTANCE, 11, 12, String.class, "senderAvatar"), new Property<Message>(__INSTANCE, 12, 13, Integer.TYPE, "source"), new Property<Message>(__INSTANCE, 13, 14, Integer.TYPE, "status"), new Property<Message>(__INSTANCE, 14, 15, Integer.TYPE, "type"), new Property<Message>(__INSTANCE, 15, 16, Integer.TYPE, "destroy"), new Property<Message>(__INSTANCE, 16, 17, Boolean.TYPE, "anonymous"), new Property<Message>(__INSTANCE, 17, 18, Boolean.TYPE, "urgent"), new Property<Message>(__INSTANCE, 18, 19, String.class, "describe1"), new Property<Message>(__INSTANCE, 19, 20, String.class, "describe2"), new Property<Message>(__INSTANCE, 20, 21, String.class, "describe3"), new Property<Message>(__INSTANCE, 21, 22, String.class, "describe4"), new Property<Message>(__INSTANCE, 22, 23, String.class, "describe5"), new Property<Message>(__INSTANCE, 23, 24, String.class, "describe6")};
    /**
     * Named fields select entries by array index, so any reordering of __ALL_PROPERTIES needs each
     * index here rechecked, and MessageCursor picks up its ids through these fields.
     */
    public static final Property<Message> anonymous = (Property) __ALL_PROPERTIES[16];
    public static final Property<Message> content = (Property) __ALL_PROPERTIES[5];
    public static final Property<Message> dbId = (Property) __ALL_PROPERTIES[0];
    public static final Property<Message> describe1 = (Property) __ALL_PROPERTIES[18];
    public static final Property<Message> describe2 = (Property) __ALL_PROPERTIES[19];
    public static final Property<Message> describe3 = (Property) __ALL_PROPERTIES[20];
    public static final Property<Message> describe4 = (Property) __ALL_PROPERTIES[21];
    public static final Property<Message> describe5 = (Property) __ALL_PROPERTIES[22];
    public static final Property<Message> describe6 = (Property) __ALL_PROPERTIES[23];
    public static final Property<Message> destroy = (Property) __ALL_PROPERTIES[15];
    public static final Property<Message> id = (Property) __ALL_PROPERTIES[1];
    public static final Property<Message> readTime = (Property) __ALL_PROPERTIES[4];
    public static final Property<Message> sendTime = (Property) __ALL_PROPERTIES[3];
    public static final Property<Message> sender = (Property) __ALL_PROPERTIES[9];
    public static final Property<Message> senderAvatar = (Property) __ALL_PROPERTIES[11];
    public static final Property<Message> senderName = (Property) __ALL_PROPERTIES[10];
    public static final Property<Message> sessionId = (Property) __ALL_PROPERTIES[7];
    public static final Property<Message> sessionType = (Property) __ALL_PROPERTIES[8];
    public static final Property<Message> source = (Property) __ALL_PROPERTIES[12];
    public static final Property<Message> status = (Property) __ALL_PROPERTIES[13];
    public static final Property<Message> type = (Property) __ALL_PROPERTIES[14];
    public static final Property<Message> url = (Property) __ALL_PROPERTIES[6];
    public static final Property<Message> urgent = (Property) __ALL_PROPERTIES[17];
    public static final Property<Message> version = (Property) __ALL_PROPERTIES[2];
    public static final Class<Message> __ENTITY_CLASS = Message.class;
    /**
     * One factory instance, returned by getCursorFactory.
     */
    public static final CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();
    /**
     * Package-private; MessageCursor copies it into its own ID_GETTER.
     */
    static final MessageIdGetter __ID_GETTER = new MessageIdGetter();

    public String getDbName() {
        // Returns the same literal as __DB_NAME.
        return "Message";
    }

    public Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    public Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Class<Message> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getEntityName() {
        return "Message";
    }

    public IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    public CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public int getEntityId() {
        // Returns a literal equal to __ENTITY_ID rather than reading it, so both change together.
        return 3;
    }

    static final class MessageIdGetter implements IdGetter<Message> {
        MessageIdGetter() {
        }

        public long getId(Message object) {
            // The key is the numeric dbId, not the string id property.
            return object.getDbId();
        }
    }
}
