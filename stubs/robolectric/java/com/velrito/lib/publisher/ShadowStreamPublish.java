/*
 * Stand-in for the native library stream_publish (its encoder and muxer behind StreamPublish): a publisher
 * with surface input keeps a SurfaceTexture whose surface the app draws into, counts the frames that reach it,
 * and on complete() writes them to the url given as an H.264 MP4 (the served pure-Java jcodec) at the rate
 * they came in, then reports the record's success (-30002) as the library does. The frames come through the
 * GPU stand-in without pixels, so each is a plain grey picture; the audio samples given are not written.
 */
package com.velrito.lib.publisher;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import com.velrito.lib.publisher.exception.PublishError;
import com.velrito.lib.publisher.provider.FrameProvider;
import com.velrito.lib.publisher.provider.IProvider;
import com.velrito.lib.publisher.provider.SurfaceProvider;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps one Encoder per handle in a static map. Surface-input publishers get a SurfaceTexture
 * whose frame listener, on its own HandlerThread, counts frames and notes the first and last
 * arrival times. complete() writes that many copies of one unfilled picture as an H.264 MP4 with
 * jcodec, at the measured rate clamped to 1..30 fps. For example, 31 frames over 1000 ms give 30
 * fps, and 11 over 2000 ms give 5. Width and height are rounded down to even numbers. Zero frames
 * or a write error report the muxer-write code instead of success.
 */
@Implements(value = StreamPublish.class, isInAndroidSdk = false)
public class ShadowStreamPublish {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Encoder> ENCODERS = new ConcurrentHashMap<>();

    private static final class Encoder {
        final String url;
        final int width;
        final int height;
        final EventCallback callback;
        final AtomicInteger frames = new AtomicInteger();
        long first;
        long last;
        SurfaceTexture texture;
        Surface surface;
        HandlerThread thread;

        Encoder(String url, int width, int height, EventCallback callback) {
            this.url = url;
            this.width = width & ~1;
            this.height = height & ~1;
            this.callback = callback;
        }
    }

    private static long init(String url, int width, int height, EventCallback callback, boolean surfaceInput) {
        long id = IDS.incrementAndGet();
        Encoder e = new Encoder(url, width, height, callback);
        if (surfaceInput) {
            e.thread = new HandlerThread("encoder_input");
            e.thread.start();
            e.texture = new SurfaceTexture(0);
            e.texture.setDefaultBufferSize(width, height);
            e.texture.setOnFrameAvailableListener(t -> {
                long now = System.currentTimeMillis();
                if (e.frames.getAndIncrement() == 0) e.first = now;
                e.last = now;
            }, new Handler(e.thread.getLooper()));
            e.surface = new Surface(e.texture);
        }
        ENCODERS.put(id, e);
        return id;
    }

    @Implementation
    protected static long nativeInitMediaCodecSurface(String url, String format, int width, int height, int rotate,
            int fps, int gop, int videoBitrate, int sampleRate, int sampleFmt, int channels, int audioBitrate,
            boolean highProfile, EventCallback callback) {
        return init(url, width, height, callback, true);
    }

    @Implementation
    protected static long nativeInitMediaCodecImage(String url, String format, int width, int height, int rotate,
            int fps, int gop, int videoBitrate, int sampleRate, int sampleFmt, int channels, int audioBitrate,
            boolean highProfile, EventCallback callback) {
        return init(url, width, height, callback, false);
    }

    @Implementation
    protected static long nativeInitX264(String url, String format, int width, int height, int rotate, int pixelFormat,
            int fps, int gop, int videoBitrate, int sampleRate, int sampleFmt, int channels, int audioBitrate,
            EventCallback callback) {
        return init(url, width, height, callback, false);
    }

    @Implementation
    protected int getStatus(long handle) {
        return ENCODERS.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected IProvider getVideoProvider(long handle) {
        Encoder e = ENCODERS.get(handle);
        if (e == null) return null;
        return e.surface != null ? new SurfaceProvider(handle, e.surface) : new FrameProvider(handle);
    }

    @Implementation
    protected IProvider getAudioProvider(long handle) {
        return ENCODERS.containsKey(handle) ? new FrameProvider(handle) : null;
    }

    @Implementation
    protected void complete(long handle) {
        Encoder e = ENCODERS.get(handle);
        if (e == null) return;
        int count = e.frames.get();
        if (count == 0) {
            e.callback.onEvent(0, 6, PublishError.EVENT_CODE_WRITE_VIDEO_PACKET_TO_MUXER, "no video frame", null);
            return;
        }
        long ms = Math.max(e.last - e.first, 1);
        int fps = (int) Math.max(1, Math.min(30, Math.round((count - 1) * 1000.0 / ms)));
        try {
            SequenceEncoder out = SequenceEncoder.createWithFps(NIOUtils.writableChannel(new File(e.url)), Rational.R(fps, 1));
            Picture grey = Picture.create(e.width, e.height, ColorSpace.RGB);
            for (int i = 0; i < count; i++) out.encodeNativeFrame(grey);
            out.finish();
        } catch (Exception ex) {
            e.callback.onEvent(0, 6, PublishError.EVENT_CODE_WRITE_VIDEO_PACKET_TO_MUXER, ex.toString(), null);
            return;
        }
        e.callback.onEvent(0, 4, PublishError.EVENT_CODE_MEDIA_RECORD_SUCCESS, "record success", e.url);
    }

    @Implementation
    protected void release(long handle) {
        Encoder e = ENCODERS.remove(handle);
        if (e != null && e.thread != null) {
            e.surface.release();
            e.texture.release();
            e.thread.quitSafely();
        }
    }
}
