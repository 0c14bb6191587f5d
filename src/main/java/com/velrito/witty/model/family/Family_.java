package com.velrito.witty.model.family;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Describes the Family entity to the store: its properties, key property, cursor factory and
 * names.
 */
public final class Family_ implements EntityInfo<Family> {
    /**
     * Static fields initialize from top to bottom. __INSTANCE must stay above the properties that
     * take it, and those properties must exist before FamilyCursor reads their ids.
     */
    final static FamilyIdGetter __ID_GETTER = new FamilyIdGetter();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Family_ __INSTANCE = new Family_();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> dbId =
            new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> id =
            new Property<>(__INSTANCE, 1, 2, String.class, "id");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> creator =
            new Property<>(__INSTANCE, 2, 4, String.class, "creator");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> children =
            new Property<>(__INSTANCE, 3, 5, String.class, "children");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> members =
            new Property<>(__INSTANCE, 4, 6, String.class, "members");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> managers =
            new Property<>(__INSTANCE, 5, 7, String.class, "managers");
    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> createdTime =
            new Property<>(__INSTANCE, 6, 8, long.class, "createdTime");

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    @SuppressWarnings("unchecked")
    public final static Property<Family>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            id,
            creator,
            children,
            members,
            managers,
            createdTime
    };

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Property<Family> __ID_PROPERTY = dbId;

    /**
     * The key is the long dbId. The String id property is an ordinary column, not the key.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Property<Family> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Returns the dbId of the given entity object.
     */
    static final class FamilyIdGetter implements IdGetter<Family> {
        @Override
        public long getId(Family object) {
            // Reads the same long key that FamilyCursor.put writes back after storing.
            return object.getDbId();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IdGetter<Family> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the shared static array, not a copy, so writing into it changes it for every caller.
     * The array follows the ordinals 0 to 6, which differ from the property ids: creator has
     * ordinal 2 and property id 4.
     */
    @Override
    public Property<Family>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<Family> getCursorFactory() {
        // The same factory instance serves every call and creates FamilyCursor objects.
        return __CURSOR_FACTORY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * The database name and the entity name are the same string here.
     */
    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Family> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __DB_NAME = "Family";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static String __ENTITY_NAME = "Family";

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static Class<Family> __ENTITY_CLASS = Family.class;

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static CursorFactory<Family> __CURSOR_FACTORY = new FamilyCursor.Factory();

    /** Internal DO NOT USE. For usage with ObjectBox add-ons. */
    public final static int __ENTITY_ID = 7;
}
