/*
 * ObjectBox metadata for the Request entity: names, entity id, the five properties used for
 * queries, the cursor factory and the id getter. RequestCursor reads its property ids and id
 * getter from here, and the store uses getCursorFactory to open cursors for this entity.
 */
package com.velrito.witty.net.websocket.core;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Request". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Request_ implements EntityInfo<Request> {

    public static final String __DB_NAME = "Request";
    public static final Class<Request> __ENTITY_CLASS = Request.class;
    public static final String __ENTITY_NAME = "Request";

    public static final int __ENTITY_ID = 6;

    public static final CursorFactory<Request> __CURSOR_FACTORY = new RequestCursor.Factory();

    static final RequestIdGetter __ID_GETTER = new RequestIdGetter();

    /**
     * Must come before the Property fields below. Static fields initialize in order and each
     * Property takes this instance, so moving it lower would hand them null.
     */
    public final static Request_ __INSTANCE = new Request_();

    /**
     * Arguments are owning entity, ordinal, property id, Java type and name. For id, true marks it
     * as the id property and the last value is its database name.
     */
    public final static Property<Request> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Request> requestId = new Property<>(__INSTANCE, 1, 2, String.class, "requestId");
    public final static Property<Request> header = new Property<>(__INSTANCE, 2, 3, String.class, "header");
    public final static Property<Request> json = new Property<>(__INSTANCE, 3, 4, String.class, "json");
    public final static Property<Request> level = new Property<>(__INSTANCE, 4, 5, int.class, "level");

    /**
     * Listed in ordinal order and placed after the fields it holds. Placed above them, this array
     * would hold nulls.
     */
    public final static Property<Request>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            requestId,
            header,
            json,
            level
    };
    public final static Property<Request> __ID_PROPERTY = id;

    @Override
    public Property<Request>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Request> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Request> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public CursorFactory<Request> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Request> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Reads the id straight from the entity. RequestCursor.getId calls it through __ID_GETTER.
     */
    static final class RequestIdGetter implements IdGetter<Request> {
        @Override
        public long getId(Request object) {
            return object.getId();
        }
    }

}
