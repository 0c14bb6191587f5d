/*
 * ObjectBox cursor for the Request entity: it takes its property ids from Request_ once and writes
 * a Request in one native collect call, then stores the returned id on the object. Request_ hands
 * out Factory, which builds one of these cursors per transaction.
 */
package com.velrito.witty.net.websocket.core;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RequestCursor extends Cursor<Request> {
    private final static Request_.RequestIdGetter ID_GETTER = Request_.__ID_GETTER;

    /**
     * Property ids cached from Request_. put passes each one next to its value so the native call
     * knows which slot it fills.
     */
    private final static int __ID_requestId = Request_.requestId.id;
    private final static int __ID_header = Request_.header.id;
    private final static int __ID_json = Request_.json.id;
    private final static int __ID_level = Request_.level.id;

    public RequestCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Request_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Request entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Request entity) {
        String requestId = entity.getRequestId();
        // A property id of 0 tells the native call to skip that slot, so a null string is left
        // unwritten.
        int __id1 = requestId != null ? __ID_requestId : 0;
        String header = entity.getHeader();
        int __id2 = header != null ? __ID_header : 0;
        String json = entity.getJson();
        int __id3 = json != null ? __ID_json : 0;

        // put flags 3: first and complete put in one call
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id1, requestId, __id2, header, __id3, json, 0, null,
                __ID_level, entity.getLevel(), 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0);
        // Writing the assigned id back means a later put of the same object updates it instead of
        // inserting another.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Factory to create RequestCursor instances.
     */
    static final class Factory implements CursorFactory<Request> {
        @Override
        public Cursor<Request> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RequestCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
