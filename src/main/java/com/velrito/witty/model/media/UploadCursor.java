/*
 * Stores Upload entities through the ObjectBox native cursor API, using property ids taken from
 * Upload_ and instances made by the nested Factory that Upload_ exposes. put sends the eight
 * string fields four per native call, then sends the four numeric fields with the final call,
 * which returns the row id. That id is written to dbId, the value getId returns as the key. Within
 * one put the three calls must run in this order, first to last.
 */
package com.velrito.witty.model.media;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class UploadCursor extends Cursor<Upload> {
    private final static Upload_.UploadIdGetter ID_GETTER = Upload_.__ID_GETTER;

    /**
     * Ids are read from Upload_ once; a new entity field needs both its id here and a slot in one
     * of put's calls.
     */
    private final static int __ID_userId = Upload_.userId.id;
    private final static int __ID_uuid = Upload_.uuid.id;
    private final static int __ID_path = Upload_.path.id;
    private final static int __ID_ext = Upload_.ext.id;
    private final static int __ID_digest = Upload_.digest.id;
    private final static int __ID_uploadServer = Upload_.uploadServer.id;
    private final static int __ID_blockCount = Upload_.blockCount.id;
    private final static int __ID_currentBlock = Upload_.currentBlock.id;
    private final static int __ID_url = Upload_.url.id;
    private final static int __ID_fileLength = Upload_.fileLength.id;
    private final static int __ID_blockSize = Upload_.blockSize.id;
    private final static int __ID_successBlocks = Upload_.successBlocks.id;

    public UploadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Upload_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Upload entity) {
        // The key is dbId from Upload_'s id getter, not uuid or userId.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts the given Box object in this Cursor's Box. If it does not yet have an ID (is new), a new ID is assigned.
     * The entity is updated with the resulting ID.
     *
     * @return The dbId/primary key/row ID of the given entity
     */
    @Override
    public final long put(Upload entity) {
        String userId = entity.getUserId();
        // A null string gets id 0 and is left out of the stored object.
        int __id = userId != null ? __ID_userId : 0;
        String uuid = entity.getUuid();
        int __id2 = uuid != null ? __ID_uuid : 0;
        String path = entity.getPath();
        int __id3 = path != null ? __ID_path : 0;
        String ext = entity.getExt();
        int __id4 = ext != null ? __ID_ext : 0;
        // First chunk: PUT_FLAG_FIRST with key 0 starts the put.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id, userId, __id2, uuid, __id3, path, __id4, ext);
        String digest = entity.getDigest();
        int __id5 = digest != null ? __ID_digest : 0;
        String uploadServer = entity.getUploadServer();
        int __id6 = uploadServer != null ? __ID_uploadServer : 0;
        String url = entity.getUrl();
        int __id7 = url != null ? __ID_url : 0;
        String successBlocks = entity.getSuccessBlocks();
        int __id8 = successBlocks != null ? __ID_successBlocks : 0;
        // Middle chunk: flag 0 and key 0 only add the next four strings to the put that is already
        // open.
        collect400000(cursor, 0, 0, __id5, digest, __id6, uploadServer, __id7, url, __id8, successBlocks);
        int blockCount = entity.getBlockCount();
        // The four numeric fields are primitives and always get their real ids, so zero values are
        // stored, not skipped.
        int __id9 = __ID_blockCount;
        int currentBlock = entity.getCurrentBlock();
        int __id10 = __ID_currentBlock;
        int blockSize = entity.getBlockSize();
        int __id11 = __ID_blockSize;
        long fileLength = entity.getFileLength();
        int __id12 = __ID_fileLength;
        // Final chunk: blockCount and currentBlock are widened to long for long slots, while
        // blockSize goes in an int slot. PUT_FLAG_COMPLETE with the entity's dbId completes the
        // put and returns the row id.
        long dbId = collect004000(cursor, entity.getDbId(), PUT_FLAG_COMPLETE,
                __id12, fileLength,
                __id9, (long) blockCount,
                __id10, (long) currentBlock,
                __id11, blockSize);
        // Writing the id back lets a later put of this object update its row instead of adding
        // another.
        entity.setDbId(dbId);
        return dbId;
    }

    static final class Factory implements CursorFactory<Upload> {
        @Override
        public Cursor<Upload> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new UploadCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
