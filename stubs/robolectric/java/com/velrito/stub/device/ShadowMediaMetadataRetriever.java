/*
 * Stand-in for the phone's media decoder behind android.media.MediaMetadataRetriever (a Robolectric
 * shadow): it opens the MP4 file given (a path, a file: URI or a gallery content: URI) with the
 * served pure-Java decoder jcodec and hands on its duration, size and the frames decoded from it.
 * A file it cannot read as a video fails as the phone's does (IllegalArgumentException, or null).
 */
package com.velrito.stub.device;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private File file;
    private DemuxerTrackMeta meta;
    private int width;
    private int height;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        open(new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) throw new IllegalArgumentException("no media " + uri);
                open(new File(cursor.getString(0)));
            }
        } else {
            open(new File(uri.getPath()));
        }
    }

    private void open(File source) {
        // Only what jcodec can demux and decode opens here, so an audio-only file fails with
        // IllegalArgumentException, unlike the real retriever, which reads its metadata.
        try (SeekableByteChannel channel = NIOUtils.readableChannel(source)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            meta = grab.getVideoTrack().getMeta();
            Picture first = grab.getNativeFrame();
            width = first.getCroppedWidth();
            height = first.getCroppedHeight();
            file = source;
        } catch (IOException | RuntimeException | JCodecException e) {
            throw new IllegalArgumentException("not a video: " + source, e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (file == null) return null;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                // Rotation is always 0 here, while the real retriever reports the rotation stored
                // in the video.
                return "0";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return "yes";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return "video/mp4";
            default:
                // Every other key, such as bitrate or frame count, gives null here, where the real
                // retriever returns the file's value.
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (file == null) return null;
        double seconds = Math.max(0, Math.min(timeUs / 1e6, meta.getTotalDuration()));
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            // The option is ignored and every request seeks to the exact time, while the real
            // retriever with OPTION_CLOSEST_SYNC returns the nearest sync frame.
            Picture frame = seconds > 0 ? grab.seekToSecondPrecise(seconds).getNativeFrame() : grab.getNativeFrame();
            return frame == null ? null : bitmap(frame);
        } catch (IOException | RuntimeException | JCodecException e) {
            return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, dstWidth, dstHeight, true);
    }

    @Implementation
    protected void release() {
        file = null;
    }

    /** The decoded picture, cropped to its size, as an ARGB bitmap. */
    private static Bitmap bitmap(Picture frame) {
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        int w = frame.getCroppedWidth(), h = frame.getCroppedHeight(), stride = frame.getWidth();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * stride + x) * 3;
                pixels[y * w + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
