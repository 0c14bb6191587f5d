/*
 * Stand-in for the phone's gallery, the media provider behind android.provider.MediaStore
 * (authority "media"), which Robolectric does not have: one table of the media files on the
 * phone, asked with the selections of the caller (SQL, as MediaStore takes them). A file inserted
 * by its path (_data) is scanned as the phone's media scanner does: type from its name, size,
 * picture size, and a video's duration through MediaMetadataRetriever; one inserted by name
 * (RELATIVE_PATH, DISPLAY_NAME) is a new file in the phone's storage. Its content: URIs open the
 * file itself.
 */
package com.velrito.stub.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.IOException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The table holds only these columns, so a query, insert or update naming any other
        // MediaStore column, such as relative_path or is_pending, fails here, where the real media
        // provider has it; orientation stays 0 because no EXIF orientation is read, unlike the
        // real scanner.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER,"
                + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, orientation INTEGER DEFAULT 0)");
        return true;
    }

    /** The rows of the URI: one by its id, or those of its kind (images, video, audio, files). */
    private String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
        if (segments.contains("images")) where.append(" AND media_type = ").append(FileColumns.MEDIA_TYPE_IMAGE);
        if (segments.contains("video")) where.append(" AND media_type = ").append(FileColumns.MEDIA_TYPE_VIDEO);
        if (segments.contains("audio")) where.append(" AND media_type = ").append(FileColumns.MEDIA_TYPE_AUDIO);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where.append(" AND _id = ").append(last);
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) return query(uri, projection, null, null, null);
        return db.query("files", projection, where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = values.getAsString(FileColumns.DATA);
        // a new entry by name (RELATIVE_PATH, DISPLAY_NAME) is a new empty file there, written through its URI
        File file = data != null ? new File(data) : new File(new File(Environment.getExternalStorageDirectory(),
                values.getAsString(FileColumns.RELATIVE_PATH)), values.getAsString(FileColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.remove(FileColumns.RELATIVE_PATH);
        row.put(FileColumns.DATA, file.getPath());
        String name = file.getName();
        // Type comes only from these five image extensions and mp4, so audio and other video files
        // get media_type NONE and no MIME type here, while the real provider recognizes them.
        String mime = mimeType(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        row.put(FileColumns.MIME_TYPE, mime);
        row.put(FileColumns.DISPLAY_NAME, name);
        row.put(FileColumns.SIZE, file.length());
        row.put(FileColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        row.put(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        // date_added is the file's modification time here; the real provider records when the row
        // was added.
        row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        if (mime != null && mime.startsWith("image/")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                return null;
            }
            row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
            row.put(FileColumns.WIDTH, bounds.outWidth);
            row.put(FileColumns.HEIGHT, bounds.outHeight);
        } else if (mime != null && mime.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
            row.put(FileColumns.WIDTH, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            row.put(FileColumns.HEIGHT, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            row.put(FileColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } else {
            row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_NONE);
        }
        long id = db.insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "webp":
                return "image/" + ext;
            case "mp4":
                return "video/mp4";
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row goes and the file stays on disk, whereas the real provider deletes the file
        // as well.
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{FileColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
