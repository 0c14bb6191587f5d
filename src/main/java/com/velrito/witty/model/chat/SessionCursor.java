/*
 * Writes Session objects to an ObjectBox store in three collect calls on the native handle
 * this.cursor. Flag 1 opens the put with four strings, flag 0 adds four long slots, and flag 2
 * closes it with the entity's dbId and returns the id the store used. Ints and booleans travel in
 * long slots, and the property ids come from Session_.
 */
package com.velrito.witty.model.chat;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SessionCursor extends Cursor<Session> {
    /**
     * Schema property ids from Session_, each one above its ordinal, so __ID_id is 2 and
     * __ID_atTime is 12.
     */
    private final static int __ID_id = Session_.id.id;
    private final static int __ID_target = Session_.target.id;
    private final static int __ID_type = Session_.type.id;
    private final static int __ID_readTime = Session_.readTime.id;
    private final static int __ID_lastInput = Session_.lastInput.id;
    private final static int __ID_lastInputType = Session_.lastInputType.id;
    private final static int __ID_lastAts = Session_.lastAts.id;
    private final static int __ID_destroy = Session_.destroy.id;
    private final static int __ID_anonymous = Session_.anonymous.id;
    private final static int __ID_urgent = Session_.urgent.id;
    private final static int __ID_atTime = Session_.atTime.id;

    private static final Session_.SessionIdGetter ID_GETTER = Session_.__ID_GETTER;

    public SessionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Session_.__INSTANCE, boxStore);
    }

    /**
     * Returns getDbId() through the getter shared with Session_.
     */
    public final long getId(Session entity) {
        return ID_GETTER.getId(entity);
    }

    public final long put(Session entity) {
        String id = entity.getId();
        int __id = id != null ? __ID_id : 0;

        String target = entity.getTarget();
        int __id1 = target != null ? __ID_target : 0;

        String lastInput = entity.getLastInput();
        int __id2 = lastInput != null ? __ID_lastInput : 0;

        String lastAts = entity.getLastAts();
        int __id3 = lastAts != null ? __ID_lastAts : 0;
        // Null strings get property id 0, which skips the slot; the key is 0 because only the last
        // call carries the real key.
        collect400000(this.cursor, 0, 1, __id != 0 ? __ID_id : 0, __id != 0 ? id : null, __id1 != 0 ? __ID_target : 0,
                __id1 != 0 ? target : null, __id2 != 0 ? __ID_lastInput : 0, __id2 != 0 ? lastInput : null, __id3 != 0 ? __ID_lastAts : 0,
                __id3 != 0 ? lastAts : null);
        // type and lastInputType are ints widened to long to fit this four-long call, which
        // continues the put with flag 0.
        collect004000(this.cursor, 0, (short) 0, __ID_readTime, entity.getReadTime(),
                __ID_atTime, entity.getAtTime(), __ID_type, (long) entity.getType(),
                __ID_lastInputType, (long) entity.getLastInputType());

        // anonymous and urgent become 1 or 0; the fourth slot is unused and passed with id 0.
        long __assignedId = collect004000(this.cursor, entity.getDbId(), 2,
                __ID_destroy, (long) entity.getDestroy(),
                __ID_anonymous, entity.getAnonymous() ? 1 : 0, __ID_urgent,
                entity.getUrgent() ? 1 : 0, 0, 0);
        // Written back so the entity carries its key; a dbId of 0 gets a new id, and a repeat put
        // then updates that record.
        entity.setDbId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Session> {
        public Cursor<Session> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SessionCursor(tx, cursor, boxStore);
        }
    }
}
