/*
 * Writes Account objects into an ObjectBox store through the library's Cursor, passing the native
 * handle this.cursor to its collect calls. put splits the entity's fields over two collect calls:
 * the first (flag 1) carries four strings, and the second (flag 2) carries the rest plus the
 * entity's dbId and returns the id the store used, which is written back onto the entity. The
 * property ids fed to those calls come from Account_, and Factory builds a cursor from a
 * transaction and handle.
 */
package com.velrito.witty.model.account;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class AccountCursor extends Cursor<Account> {
    /**
     * These are schema property ids, not ordinals: __ID_id is 14 and __ID_phone is 2, as set in
     * Account_.
     */
    private final static int __ID_id = Account_.id.id;
    private final static int __ID_phone = Account_.phone.id;
    private final static int __ID_info = Account_.info.id;
    private final static int __ID_childInfo = Account_.childInfo.id;
    private final static int __ID_teacherInfo = Account_.teacherInfo.id;
    private final static int __ID_createdTime = Account_.createdTime.id;
    private final static int __ID_loginTime = Account_.loginTime.id;
    private final static int __ID_searchMe = Account_.searchMe.id;
    private final static int __ID_type = Account_.type.id;
    private final static int __ID_status = Account_.status.id;

    private static final Account_.AccountIdGetter ID_GETTER = Account_.__ID_GETTER;

    public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Account_.__INSTANCE, boxStore);
    }

    /**
     * Delegates to the getter shared with Account_, which returns getDbId(), the numeric store key
     * rather than the string id field.
     */
    public final long getId(Account entity) {
        return ID_GETTER.getId(entity);
    }

    public final long put(Account entity) {
        String id = entity.getId();
        // A property id of 0 tells the collect call to skip the slot, so a null id is left
        // unwritten instead of stored.
        int __id = id != null ? __ID_id : 0;

        String phone = entity.getPhone();
        int __id1 = phone != null ? __ID_phone : 0;

        String info = entity.getInfo();
        int __id2 = info != null ? __ID_info : 0;

        String childInfo = entity.getChildInfo();
        int __id3 = childInfo != null ? __ID_childInfo : 0;
        // Opens the put with flag 1; the key is 0 because only the closing call passes the real
        // dbId.
        collect400000(this.cursor, 0, 1, __id != 0 ? __ID_id : 0, __id != 0 ? id : null, __id1 != 0 ? __ID_phone : 0,
                __id1 != 0 ? phone : null, __id2 != 0 ? __ID_info : 0, __id2 != 0 ? info : null, __id3 != 0 ? __ID_childInfo : 0,
                __id3 != 0 ? childInfo : null);

        String teacherInfo = entity.getTeacherInfo();
        int __id4 = teacherInfo != null ? __ID_teacherInfo : 0;

        // Unused string and float/double slots are padded with 0 and null. searchMe goes in as 1
        // or 0, and type is widened to long.
        long __assignedId = collect313311(this.cursor, entity.getDbId(), 2,
                __id4, __id4 != 0 ? teacherInfo : null, 0, null, 0,
                null, 0, null, __ID_createdTime,
                entity.getCreatedTime(), __ID_loginTime, entity.getLoginTime(),
                __ID_type, (long) entity.getType(), __ID_status, entity.getStatus(),
                __ID_searchMe, entity.getSearchMe() ? 1 : 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The returned id is stored back so the entity carries its key; with a dbId of 0 the store
        // picks a new one, and a later put of the same object then updates that record.
        entity.setDbId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Account> {
        /**
         * Returns a fresh AccountCursor wrapping the given transaction and native handle on each
         * call.
         */
        public Cursor<Account> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new AccountCursor(tx, cursor, boxStore);
        }
    }
}
