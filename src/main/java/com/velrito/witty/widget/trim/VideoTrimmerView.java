package com.velrito.witty.widget.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrito.witty.manager.media.MediaDownloader;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A strip of frames of one video with a red line at the playing position and a chosen range
 * (drawn darker outside it). A tap moves the line there; a drag along the strip chooses the range
 * from where it starts to where it ends. setMediaSource takes a local path or downloads a URL
 * first; trim writes the chosen range to a file.
 */
public class VideoTrimmerView extends LinearLayout {
    private static final int FRAME_COUNT = 8;
    /** The shortest range that can be chosen, in ms. */
    private static final long MIN_RANGE = 3000;

    public interface ISetMediaSourceListener {
        void start();

        void success(long duration, Bitmap firstFrame);

        void fail(String msg);
    }

    public interface IFrameLoadListener {
        void start();

        void success(long duration);

        void fail(String msg);
    }

    public interface ITrimListener {
        void start();

        void success(File file);

        /** The range is the whole video, so there is nothing to cut: VideoTrimmerUtil.file is the result. */
        void sort(String msg);

        void fail(String msg);
    }

    public interface IVideoListener {
        void start(long startPosition);

        void stop();

        void progressChanged(long time);
    }

    public interface IRangeMinListener {
        void onRangeMin(double seconds);
    }

    /** The local file of the video being trimmed. */
    public static class VideoTrimmerUtil {
        public static File file;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private final Map<Long, Bitmap> frames = new HashMap<>();
    private MediaMetadataRetriever retriever;
    private ISetMediaSourceListener mediaSourceListener;
    private IFrameLoadListener frameLoadListener;
    private ITrimListener trimListener;
    private IVideoListener videoListener;
    private IRangeMinListener rangeMinListener;
    private long duration;
    private long progress;
    private long rangeStart;
    private long rangeEnd;
    private float downX;
    private boolean playing;

    public VideoTrimmerView(Context context) {
        this(context, null);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setISetMediaSourceListener(ISetMediaSourceListener listener) {
        mediaSourceListener = listener;
    }

    public void setIFrameLoadListener(IFrameLoadListener listener) {
        frameLoadListener = listener;
    }

    public void setITrimListener(ITrimListener listener) {
        trimListener = listener;
    }

    public void setIVideoListener(IVideoListener listener) {
        videoListener = listener;
    }

    public void setRangeMinListener(IRangeMinListener listener) {
        rangeMinListener = listener;
    }

    /**
     * Opens the video at url (a path, or a URL that is downloaded first), reports its duration and
     * first frame, then fills the strip. thumbnailOnly leaves the range unused.
     */
    public void setMediaSource(boolean thumbnailOnly, String url) {
        if (mediaSourceListener != null) mediaSourceListener.start();
        if (url == null || url.isEmpty()) {
            fail("视频地址为空");
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            MediaDownloader.Companion.getINSTANCE().downloadMedia(url, null, (file, error) -> {
                mainHandler.post(() -> {
                    if (file == null) fail(error);
                    else open(named(file, url));
                });
                return kotlin.Unit.INSTANCE;
            });
        } else {
            open(new File(url));
        }
    }

    /** The downloaded file under the name it has in url (its extension, mp4 when there is none), as a video is known by it. */
    private static File named(File file, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "mp4";
        File named = new File(file.getPath() + "." + ext);
        return file.renameTo(named) ? named : file;
    }

    private void fail(String msg) {
        if (mediaSourceListener != null) mediaSourceListener.fail(msg);
    }

    private void open(File file) {
        try {
            destroy();
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            destroy();
            fail(e.getMessage());
            return;
        }
        VideoTrimmerUtil.file = file;
        rangeStart = 0;
        rangeEnd = duration;
        if (mediaSourceListener != null) mediaSourceListener.success(duration, getBitmap(0));
        loadFrames();
    }

    private void loadFrames() {
        if (frameLoadListener != null) frameLoadListener.start();
        removeAllViews();
        for (int i = 0; i < FRAME_COUNT; i++) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(getBitmap(duration * i / FRAME_COUNT));
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        if (frameLoadListener != null) frameLoadListener.success(duration);
    }

    /** The frame at time (ms), or null when there is none. */
    public Bitmap getBitmap(long time) {
        if (retriever == null) return null;
        Bitmap frame = frames.get(time);
        if (frame == null) {
            try {
                frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                return null;
            }
            if (frame != null) frames.put(time, frame);
        }
        return frame;
    }

    /** Moves the red line to position (ms) and returns it. */
    public long moveRedProgress(long position) {
        progress = Math.max(0, Math.min(position, duration));
        invalidate();
        return progress;
    }

    public long moveRedProgress(int position) {
        return moveRedProgress((long) position);
    }

    private long timeAt(float x) {
        if (getWidth() == 0) return 0;
        return (long) (Math.max(0f, Math.min(x, getWidth())) / getWidth() * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (duration <= 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                long a = timeAt(downX), b = timeAt(event.getX());
                if (Math.abs(event.getX() - downX) < getWidth() / 50f) {
                    // a tap: play from there, or stop when playing
                    moveRedProgress(b);
                    if (videoListener != null) {
                        if (playing) videoListener.stop();
                        else videoListener.start(b);
                    }
                    playing = !playing;
                } else if (Math.abs(b - a) < MIN_RANGE) {
                    if (rangeMinListener != null) rangeMinListener.onRangeMin(MIN_RANGE / 1000.0);
                } else {
                    rangeStart = Math.min(a, b);
                    rangeEnd = Math.max(a, b);
                    moveRedProgress(rangeStart);
                    if (videoListener != null) videoListener.progressChanged(rangeStart);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (duration <= 0) return;
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth() * (float) rangeStart / duration, getHeight(), paint);
        canvas.drawRect(getWidth() * (float) rangeEnd / duration, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.RED);
        float x = getWidth() * (float) progress / duration;
        canvas.drawRect(x - 2, 0, x + 2, getHeight(), paint);
    }

    /** Writes the chosen range of the video to target; a range of the whole video is not cut. */
    public void trim(File target) {
        if (trimListener == null || VideoTrimmerUtil.file == null) return;
        if (rangeStart <= 0 && rangeEnd >= duration) {
            trimListener.sort("视频无需裁剪");
            return;
        }
        trimListener.start();
        File source = VideoTrimmerUtil.file;
        long start = rangeStart, end = rangeEnd;
        new Thread(() -> {
            try {
                cut(source, target, start * 1000, end * 1000);
                mainHandler.post(() -> trimListener.success(target));
            } catch (Exception e) {
                mainHandler.post(() -> trimListener.fail(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * Copies the samples of every track from the key frame at or before startUs to endUs into a
     * new MP4.
     */
    private static void cut(File source, File target, long startUs, long endUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int tracks = extractor.getTrackCount();
            int[] indexes = new int[tracks];
            for (int i = 0; i < tracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                indexes[i] = muxer.addTrack(format);
                extractor.selectTrack(i);
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Times count from the key frame the seek lands on, so they keep rising from zero.
            long firstUs = extractor.getSampleTime();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0 || extractor.getSampleTime() > endUs) break;
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime() - firstUs;
                if (info.presentationTimeUs < 0) info.presentationTimeUs = 0;
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(indexes[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }

    public void destroy() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
        frames.clear();
    }
}
