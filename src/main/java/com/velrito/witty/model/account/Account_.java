/*
 * Describes the Account entity to ObjectBox: its name, entity id 2, the dbId key, and eleven
 * properties with their ordinals, property ids and Java types. AccountCursor reads the property
 * ids from the named static Property fields to tag the values in its collect calls. The store
 * reaches the cursor factory and the key getter through the EntityInfo methods below.
 */
package com.velrito.witty.model.account;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Account_ implements EntityInfo<Account> {
    public static final String __DB_NAME = "Account";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "Account";
    /**
     * Created before any Property below, since each one takes this instance; declared lower, they
     * would receive null during class initialization.
     */
    public static final Account_ __INSTANCE = new Account_();
    /**
     * Ordinal 0, property id 1, a primitive long named dbId in both Java and the store; the true
     * argument marks it as the key.
     */
    public static final Property<Account> __ID_PROPERTY = new Property<Account>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
    /**
     * Each entry is (ordinal, property id, type, name) and sits at the index equal to its ordinal,
     * but the ids do not follow the ordinals: id is ordinal 1 with id 14, and childInfo is ordinal
     * 4 with id 12.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Account>[] __ALL_PROPERTIES = new Property[]{__ID_PROPERTY, new Property<Account>(__INSTANCE, 1, 14, String.class, "id"), new Property<Account>(__INSTANCE, 2, 2, String.class, "phone"), new Property<Account>(__INSTANCE, 3, 3, String.class, "info"), new Property<Account>(__INSTANCE, 4, 12, String.class, "childInfo"), new Property<Account>(__INSTANCE, 5, 13, String.class, "teacherInfo"), new Property<Account>(__INSTANCE, 6, 4, Long.TYPE, "createdTime"), new Property<Account>(__INSTANCE, 7, 5, Long.TYPE, "loginTime"), new Property<Account>(__INSTANCE, 8, 6, Boolean.TYPE, "searchMe"), new Property<Account>(__INSTANCE, 9, 7, Integer.TYPE, "type"), new Property<Account>(__INSTANCE, 10, 8, Integer.TYPE, "status")};
    /**
     * Named fields pick entries by array index, so reordering __ALL_PROPERTIES means updating
     * every index here, and AccountCursor reads its ids through these fields.
     */
    public static final Property<Account> createdTime = (Property) __ALL_PROPERTIES[6];
    public static final Property<Account> dbId = (Property) __ALL_PROPERTIES[0];
    public static final Property<Account> id = (Property) __ALL_PROPERTIES[1];
    public static final Property<Account> info = (Property) __ALL_PROPERTIES[3];
    public static final Property<Account> loginTime = (Property) __ALL_PROPERTIES[7];
    public static final Property<Account> phone = (Property) __ALL_PROPERTIES[2];
    public static final Property<Account> childInfo = (Property) __ALL_PROPERTIES[4];
    public static final Property<Account> teacherInfo = (Property) __ALL_PROPERTIES[5];
    public static final Property<Account> searchMe = (Property) __ALL_PROPERTIES[8];
    public static final Property<Account> status = (Property) __ALL_PROPERTIES[10];
    public static final Property<Account> type = (Property) __ALL_PROPERTIES[9];
    public static final Class<Account> __ENTITY_CLASS = Account.class;
    /**
     * One factory instance, handed out by getCursorFactory.
     */
    public static final CursorFactory<Account> __CURSOR_FACTORY = new AccountCursor.Factory();
    /**
     * Package-private, shared by getIdGetter and AccountCursor's ID_GETTER.
     */
    static final AccountIdGetter __ID_GETTER = new AccountIdGetter();

    public String getDbName() {
        // Returns the same literal as __DB_NAME.
        return "Account";
    }

    public Property<Account> getIdProperty() {
        return __ID_PROPERTY;
    }

    public Property<Account>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Class<Account> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getEntityName() {
        return "Account";
    }

    public IdGetter<Account> getIdGetter() {
        return __ID_GETTER;
    }

    public CursorFactory<Account> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public int getEntityId() {
        // Returns the literal 2 rather than __ENTITY_ID, so a change to one needs the other too.
        return 2;
    }

    static final class AccountIdGetter implements IdGetter<Account> {
        AccountIdGetter() {
        }

        public long getId(Account object) {
            // The key is the numeric dbId, not the string id property.
            return object.getDbId();
        }
    }
}
