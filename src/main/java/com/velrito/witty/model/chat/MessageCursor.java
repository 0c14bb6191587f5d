/*
 * Writes Message objects to an ObjectBox store by spreading the twenty-three non-key fields over
 * five collect calls on the native handle this.cursor. The first call passes flag 1 to open the
 * put, the next three pass 0, and only the last passes flag 2 with the entity's dbId, returning
 * the id the store used. The calls run in that order because the earlier ones carry key 0. Strings
 * go up to four to a call, ints and booleans are widened into long or int slots, and every
 * property id comes from Message_.
 */
package com.velrito.witty.model.chat;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class MessageCursor extends Cursor<Message> {
    /**
     * Schema property ids from Message_; here each is one above its ordinal, so __ID_id is 2 and
     * __ID_describe6 is 24.
     */
    private final static int __ID_id = Message_.id.id;
    private final static int __ID_version = Message_.version.id;
    private final static int __ID_sendTime = Message_.sendTime.id;
    private final static int __ID_readTime = Message_.readTime.id;
    private final static int __ID_content = Message_.content.id;
    private final static int __ID_url = Message_.url.id;
    private final static int __ID_sessionId = Message_.sessionId.id;
    private final static int __ID_sessionType = Message_.sessionType.id;
    private final static int __ID_sender = Message_.sender.id;
    private final static int __ID_senderName = Message_.senderName.id;
    private final static int __ID_senderAvatar = Message_.senderAvatar.id;
    private final static int __ID_source = Message_.source.id;
    private final static int __ID_status = Message_.status.id;
    private final static int __ID_type = Message_.type.id;
    private final static int __ID_destroy = Message_.destroy.id;
    private final static int __ID_anonymous = Message_.anonymous.id;
    private final static int __ID_urgent = Message_.urgent.id;
    private final static int __ID_describe1 = Message_.describe1.id;
    private final static int __ID_describe2 = Message_.describe2.id;
    private final static int __ID_describe3 = Message_.describe3.id;
    private final static int __ID_describe4 = Message_.describe4.id;
    private final static int __ID_describe5 = Message_.describe5.id;
    private final static int __ID_describe6 = Message_.describe6.id;

    private static final Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;

    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Message_.__INSTANCE, boxStore);
    }

    /**
     * Returns getDbId() through the getter shared with Message_, not the string id field.
     */
    public final long getId(Message entity) {
        return ID_GETTER.getId(entity);
    }

    public final long put(Message entity) {
        String id = entity.getId();
        // An id of 0 makes the collect call skip the slot, so a null string is not written.
        int __id = id != null ? __ID_id : 0;

        String version = entity.getVersion();
        int __id1 = version != null ? __ID_version : 0;

        String content = entity.getContent();
        int __id2 = content != null ? __ID_content : 0;

        String url = entity.getUrl();
        int __id3 = url != null ? __ID_url : 0;
        // Flag 1 starts the put; the key is 0 because the real key goes only with the closing
        // call.
        collect400000(this.cursor, 0, 1, __id != 0 ? __ID_id : 0, __id != 0 ? id : null, __id1 != 0 ? __ID_version : 0,
                __id1 != 0 ? version : null, __id2 != 0 ? __ID_content : 0, __id2 != 0 ? content : null, __id3 != 0 ? __ID_url : 0,
                __id3 != 0 ? url : null);

        String sessionId = entity.getSessionId();
        int __id5 = sessionId != null ? __ID_sessionId : 0;

        String sender = entity.getSender();
        int __id6 = sender != null ? __ID_sender : 0;

        String senderName = entity.getSenderName();
        int __id7 = senderName != null ? __ID_senderName : 0;

        String senderAvatar = entity.getSenderAvatar();
        int __id8 = senderAvatar != null ? __ID_senderAvatar : 0;
        // Flag 0 continues the same put; the (short) cast is widened to the int flags parameter,
        // so it acts as plain 0.
        collect400000(this.cursor, 0, (short) 0, __id5 != 0 ? __ID_sessionId : 0, __id5 != 0 ? sessionId : null, __id6 != 0 ? __ID_sender : 0,
                __id6 != 0 ? sender : null, __id7 != 0 ? __ID_senderName : 0, __id7 != 0 ? senderName : null, __id8 != 0 ? __ID_senderAvatar : 0,
                __id8 != 0 ? senderAvatar : null);

        String describe1 = entity.getDescribe1();
        int __id9 = describe1 != null ? __ID_describe1 : 0;

        String describe2 = entity.getDescribe2();
        int __id10 = describe2 != null ? __ID_describe2 : 0;

        String describe3 = entity.getDescribe3();
        int __id11 = describe3 != null ? __ID_describe3 : 0;

        String describe4 = entity.getDescribe4();
        int __id12 = describe4 != null ? __ID_describe4 : 0;
        // Third batch of four strings, again with flag 0 and key 0.
        collect400000(this.cursor, 0, (short) 0, __id9 != 0 ? __ID_describe1 : 0, __id9 != 0 ? describe1 : null, __id10 != 0 ? __ID_describe2 : 0,
                __id10 != 0 ? describe2 : null, __id11 != 0 ? __ID_describe3 : 0, __id11 != 0 ? describe3 : null,
                __id12 != 0 ? __ID_describe4 : 0, __id12 != 0 ? describe4 : null);

        String describe5 = entity.getDescribe5();
        int __id13 = describe5 != null ? __ID_describe5 : 0;

        String describe6 = entity.getDescribe6();
        int __id14 = describe6 != null ? __ID_describe6 : 0;
        // Carries the last two strings, three long slots (sendTime, readTime and sessionType
        // widened to long) and three int slots (source, status and type). The float and double
        // slots are unused and passed as zero.
        collect313311(this.cursor, 0, (short) 0, __id13 != 0 ? __ID_describe5 : 0, __id13 != 0 ? describe5 : null,
                __id14 != 0 ? __ID_describe6 : 0, __id14 != 0 ? describe6 : null, 0, null, 0, null, __ID_sendTime,
                entity.getSendTime(), __ID_readTime, entity.getReadTime(), __ID_sessionType,
                (long) entity.getSessionType(), __ID_source, entity.getSource(), __ID_status,
                entity.getStatus(), __ID_type, entity.getType(), 0, 0.0F, 0,
                0.0);

        // Closes the put with flag 2 and the entity's dbId; destroy is widened to long, anonymous
        // and urgent go in as 1 or 0, and the fourth long slot is unused with id 0.
        long __assignedId = collect004000(this.cursor, entity.getDbId(), 2,
                __ID_destroy, (long) entity.getDestroy(),
                __ID_anonymous, entity.getAnonymous() ? 1 : 0, __ID_urgent,
                entity.getUrgent() ? 1 : 0, 0, 0);
        // Stores the returned id so the entity holds its key; a dbId of 0 gets a new one, and
        // putting the same object again then updates that record.
        entity.setDbId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Message> {
        /**
         * Returns a fresh MessageCursor for the given transaction and native handle on each call.
         */
        public Cursor<Message> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MessageCursor(tx, cursor, boxStore);
        }
    }
}
