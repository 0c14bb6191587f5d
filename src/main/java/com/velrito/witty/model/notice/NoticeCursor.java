/*
 * Persists Notice entities through the ObjectBox native cursor API, using property ids read from
 * Notice_ and cursors built by the nested Factory that Notice_ exposes. put splits the eleven
 * string fields across three native calls, four, four and three, and adds the createdTime, type
 * and isRead values to the last call. That last call returns the row id, which put stores in dbId,
 * the field getId reads as the key.
 */
package com.velrito.witty.model.notice;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoticeCursor extends Cursor<Notice> {
    private final static Notice_.NoticeIdGetter ID_GETTER = Notice_.__ID_GETTER;

    /**
     * Each constant is the id Notice_ assigns to that property, and those ids need not follow the
     * order the fields are declared in.
     */
    private final static int __ID_id = Notice_.id.id;
    private final static int __ID_sender = Notice_.sender.id;
    private final static int __ID_target = Notice_.target.id;
    private final static int __ID_title = Notice_.title.id;
    private final static int __ID_content = Notice_.content.id;
    private final static int __ID_outTitle = Notice_.outTitle.id;
    private final static int __ID_outContent = Notice_.outContent.id;
    private final static int __ID_extra = Notice_.extra.id;
    private final static int __ID_url = Notice_.url.id;
    private final static int __ID_sound = Notice_.sound.id;
    private final static int __ID_flow = Notice_.flow.id;
    private final static int __ID_createdTime = Notice_.createdTime.id;
    private final static int __ID_type = Notice_.type.id;
    private final static int __ID_isRead = Notice_.isRead.id;

    public NoticeCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Notice_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Notice entity) {
        // The key is dbId; the String id is just another stored property.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts the given Box object in this Cursor's Box. If it does not yet have an ID (is new), a new ID is assigned.
     * The entity is updated with the resulting ID.
     *
     * @return The dbId/primary key/row ID of the given entity
     */
    @Override
    public final long put(Notice entity) {
        String id = entity.getId();
        // A null string is paired with id 0, so its value is left out of the stored object.
        int __id = id != null ? __ID_id : 0;
        String sender = entity.getSender();
        int __id2 = sender != null ? __ID_sender : 0;
        String target = entity.getTarget();
        int __id3 = target != null ? __ID_target : 0;
        String title = entity.getTitle();
        int __id4 = title != null ? __ID_title : 0;
        // This call begins the put with key 0 and PUT_FLAG_FIRST.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id, id, __id2, sender, __id3, target, __id4, title);
        String content = entity.getContent();
        int __id5 = content != null ? __ID_content : 0;
        String outTitle = entity.getOutTitle();
        int __id6 = outTitle != null ? __ID_outTitle : 0;
        String outContent = entity.getOutContent();
        int __id7 = outContent != null ? __ID_outContent : 0;
        String extra = entity.getExtra();
        int __id8 = extra != null ? __ID_extra : 0;
        // Flag 0 continues the open put with the next four strings.
        collect400000(cursor, 0, 0, __id5, content, __id6, outTitle, __id7, outContent, __id8, extra);
        String url = entity.getUrl();
        int __id9 = url != null ? __ID_url : 0;
        String sound = entity.getSound();
        int __id10 = sound != null ? __ID_sound : 0;
        String flow = entity.getFlow();
        int __id11 = flow != null ? __ID_flow : 0;
        long createdTime = entity.getCreatedTime();
        // createdTime, type and isRead are primitives, so their ids are always sent, and zero or
        // false is stored rather than left out.
        int __id12 = __ID_createdTime;
        int type = entity.getType();
        int __id13 = __ID_type;
        boolean isRead = entity.isRead();
        int __id14 = __ID_isRead;
        // The fourth object slot is unused and goes as id 0 with null. isRead is sent as 1 or 0
        // because its slot takes a number. PUT_FLAG_COMPLETE with the entity's dbId ends the put
        // and returns the row id.
        long dbId = collect313311(cursor, entity.getDbId(), PUT_FLAG_COMPLETE,
                __id9, url, __id10, sound, __id11, flow, 0, null, __id12, createdTime, __id13, type,
                __id14, isRead ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Assigning the id back ties the object to its row, so a later put updates that row.
        entity.setDbId(dbId);
        return dbId;
    }

    static final class Factory implements CursorFactory<Notice> {
        @Override
        public Cursor<Notice> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            // Each call binds a new cursor to the given transaction and native cursor handle.
            return new NoticeCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
