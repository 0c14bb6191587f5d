/*
 * Writes Family entities into an ObjectBox store through the native cursor API. Family_ supplies
 * the property ids and exposes this cursor's Factory, which builds one FamilyCursor for each
 * transaction and native cursor handle. put reads each field from the entity and sends the values
 * in two chained native calls. It then writes the returned row id into dbId, the same field getId
 * reads as the key.
 */
package com.velrito.witty.model.family;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FamilyCursor extends Cursor<Family> {
    private final static Family_.FamilyIdGetter ID_GETTER = Family_.__ID_GETTER;

    /**
     * These ids are copied from Family_ once, at class load, and put sends them beside each value,
     * so the numbering in Family_ decides which stored property each value lands in.
     */
    private final static int __ID_id = Family_.id.id;
    private final static int __ID_creator = Family_.creator.id;
    private final static int __ID_children = Family_.children.id;
    private final static int __ID_members = Family_.members.id;
    private final static int __ID_managers = Family_.managers.id;
    private final static int __ID_createdTime = Family_.createdTime.id;

    public FamilyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Family_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Family entity) {
        // The key is the long dbId, not the String id, which put stores as an ordinary property.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts the given Box object in this Cursor's Box. If it does not yet have an ID (is new), a new ID is assigned.
     * The entity is updated with the resulting ID.
     *
     * @return The dbId/primary key/row ID of the given entity
     */
    @Override
    public final long put(Family entity) {
        String id = entity.getId();
        // A null string is paired with property id 0, so that slot is skipped rather than stored.
        int __id = id != null ? __ID_id : 0;
        String creator = entity.getCreator();
        int __id2 = creator != null ? __ID_creator : 0;
        String children = entity.getChildren();
        int __id3 = children != null ? __ID_children : 0;
        String members = entity.getMembers();
        int __id4 = members != null ? __ID_members : 0;
        // This call opens the put with key 0 and PUT_FLAG_FIRST; only the closing call carries the
        // entity's real dbId.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id, id, __id2, creator, __id3, children, __id4, members);
        String managers = entity.getManagers();
        int __id5 = managers != null ? __ID_managers : 0;
        long createdTime = entity.getCreatedTime();
        // createdTime is a primitive, so its id is always sent and a value of 0 is stored rather
        // than skipped.
        int __id6 = __ID_createdTime;
        // This call closes the put: unused slots are padded with id 0 and zero or null, and the
        // entity's dbId goes with PUT_FLAG_COMPLETE so an entity without an ID gets a new one.
        long dbId = collect313311(cursor, entity.getDbId(),
                PUT_FLAG_COMPLETE,
                __id5, managers, 0, null, 0, null, 0, null,
                __id6, createdTime,
                0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0);
        // Storing the returned id at once means a second put of the same object updates its row
        // instead of adding another.
        entity.setDbId(dbId);
        return dbId;
    }

    static final class Factory implements CursorFactory<Family> {
        @Override
        public Cursor<Family> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FamilyCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
