/*
 * Runs an Android MediaCodec H.264 encoder that takes input either from a codec-created Surface or
 * from YUV planes copied into codec input Images, and hands encoded output to an EncodeCallback on
 * a background thread. init() starts the codec once as a probe. It pushes one blank frame (zeroed
 * planes, or a GL draw on the surface) to learn the accepted pixel layout and to read SPS/PPS from
 * the output format. It then resets, reconfigures and restarts the codec and launches the output
 * thread. Callers feed frames through encode() or draw on getSurface(), call flush() to signal end
 * of stream, then release(). Failures are kept in status and sent to native code through
 * reportEvent.
 */
package com.velrito.lib.publisher;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * 描述 ：MediaCodec
 */
public class MediaCodecEncoder implements Comparator<MediaCodecInfo.CodecProfileLevel> {

	private static final String TAG = "MediaCodecEncoder_JAVA";
	/**
	 * MediaCodec dequeue timeouts are in microseconds, so 100*1000 is 100 ms.
	 */
	private static final int DEQUEUE_BUFFER_TIME_OUT_100_MILLI = 100*1000;
	/**
	 * Error codes stored in status, exposed by getStatus, and passed as the code argument of
	 * reportEvent.
	 */
	private static final int ERROR_CAN_NOT_GET_EXTRA_DATA = -10005;
	private static final int ERROR_INIT_MEDIA_CODEC = -10003;
	private static final int ERROR_MEDIA_CODEC_RUN_ERROR = -10004;

	/**
	 * Values for mode: createBaseFormat, init, encode and flush each branch on these two.
	 */
	public static final int MEDIA_CODEC_MODE_SURFACE = 0;
	public static final int MEDIA_CODEC_MODE_IMAGE = 1;

	private final int width;
	private final int height;
	private final int fps;
	private final int bitrate;
	private final int max_b_frame;

	/**
	 * Passed back unchanged to every native reportEvent call; Java never interprets it.
	 */
	private long nativeHandle = 0;
	private boolean highProfile = false;
	private final int gop;
	private Surface surface;
	private MediaCodec encoder;
	private Thread thread;
	/**
	 * One BufferInfo is shared by init's probe and the output thread; they never overlap because
	 * the thread starts only after the probe has finished.
	 */
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private String mime = "video/avc";
	/**
	 * 0 until an error; afterwards holds the last error constant set by init, fillExtraData or
	 * encode.
	 */
	private int status = 0;
	/**
	 * Wall-clock milliseconds of the first delivered frame; 0 means nothing has been delivered
	 * yet.
	 */
	private long startTime = 0;

	private EncodeCallback callback;
	/**
	 * SPS followed by PPS in a direct buffer; null until fillExtraData succeeds.
	 */
	private ByteBuffer extraData;
	public int mode;

	/**
	 * Set by flush when signalEndOfInputStream throws, so the output thread quits instead of
	 * waiting for an end-of-stream buffer; volatile because it is written on the caller's thread
	 * and read on the encode thread.
	 */
	private volatile boolean endOfStreamErrorFlag = false;
	/**
	 * Set by init's probe; encode uses it to choose between two and three planes.
	 */
	private PixelFormat supportedFormat = PixelFormat.PIX_FMT_NONE;

	/**
	 * 初始化MediaCodecEncoder硬编码器
	 * @param width 宽度
	 * @param height 高度
	 * @param fps 帧率
	 * @param bitrate 码率
	 * @param max_b_frame 最大b帧
	 * @param gop 间隔gop
	 * @param mode 编码模式
	 * @param highProfile 如果为true，则优先使用h264 High Profile
	 * @param nativeHandle native对象指针
	 */
	public MediaCodecEncoder(int width, int height, int fps, int bitrate, int max_b_frame, int gop, int mode,
							 boolean highProfile, long nativeHandle) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.bitrate = bitrate;
		this.max_b_frame = max_b_frame;
		this.gop = gop;
		this.mode = mode;
		this.highProfile = highProfile;
		this.nativeHandle = nativeHandle;
	}

	/**
	 * Never throws: every failure sets status and returns, so callers must check getStatus before
	 * using the encoder.
	 */
	public void init() {
		try {
			encoder = MediaCodec.createEncoderByType(mime);

			MediaFormat format = createBaseFormat();
			// Profile selection runs only above API 23; otherwise, or if no High entry exists, the
			// codec keeps its default profile.
			if (highProfile && Build.VERSION.SDK_INT > 23) {
				//按profile和level从高到低排序，选取第一个High Profile
				MediaCodecInfo.CodecProfileLevel[] profileLevels = encoder.getCodecInfo().getCapabilitiesForType("video/avc").profileLevels;
				// compare() orders by profile, then level, both descending, so the first
				// AVCProfileHigh entry reached carries the highest High level.
				Arrays.sort(profileLevels, this);
				for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
					if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
						format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
						format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
						break;
					}
				}
				//若没有High Profile，则采用默认的编码
			}

			MediaCodecInfo.EncoderCapabilities encoderCapabilities = encoder.getCodecInfo().getCapabilitiesForType("video/avc").getEncoderCapabilities();
			//检测vbr支持状态，
			int[] modes = new int[]{MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR};
			// VBR is tried before CBR; if neither is reported as supported, CBR is still
			// requested.
			int currentMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
			// This loop variable shadows the mode field, which is why later lines write this.mode.
			for (int mode : modes) {
				if(encoderCapabilities.isBitrateModeSupported(mode)){
					currentMode = mode;
					break;
				}
			}
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, currentMode);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			//在surface模式下，创建输入surface
			if (this.mode == MEDIA_CODEC_MODE_SURFACE) {
				// An input surface can only be created between configure and start.
				surface = encoder.createInputSurface();
			}
			encoder.start();
			if (this.mode != MEDIA_CODEC_MODE_SURFACE) {
				int index = -1;
				// Up to three 500 ms attempts to get an input buffer; if all fail, index stays -1,
				// no probe frame is queued, and init still goes on to wait for the output format.
				for (int i = 0; i < 3; i++) {
					index = encoder.dequeueInputBuffer(500 * 1000);
					if (index >= 0) {
						reportEvent(nativeHandle, 3,0, TAG,"got input buffer ,index=" + index,false);
						break;
					}
					reportEvent(nativeHandle, 3,0, TAG,"try to get input buffer" ,false);
				}
				if (index >= 0) {
					Image image = encoder.getInputImage(index);
					// A chroma pixel stride of 1 means separate U and V planes (planar YUV420). A
					// stride of 2 means interleaved chroma, handled as NV12 with only two planes
					// filled.
					if (image.getPlanes().length == 3 || image.getPlanes().length == 2) {
						if (image.getPlanes()[1].getPixelStride() == 1) {
							supportedFormat = PixelFormat.PIX_FMT_YUV420P;
							double maxCapacity = Math.max(Math.max(image.getPlanes()[0].getBuffer().capacity(), image.getPlanes()[1].getBuffer().capacity()), image.getPlanes()[2].getBuffer().capacity());
							// One zeroed array as large as the biggest plane is written into every
							// plane, so the probe frame is black.
							byte[] cacheBuffer = new byte[(int) maxCapacity];
							//clear yuv data
							Arrays.fill(cacheBuffer, (byte) 0);
							image.getPlanes()[0].getBuffer().put(cacheBuffer, 0, image.getPlanes()[0].getBuffer().capacity());
							image.getPlanes()[1].getBuffer().put(cacheBuffer, 0, image.getPlanes()[1].getBuffer().capacity());
							image.getPlanes()[2].getBuffer().put(cacheBuffer, 0, image.getPlanes()[2].getBuffer().capacity());
							long pts = System.nanoTime();
							// The queued size is the sum of the three plane capacities; the
							// timestamp is nanoTime in microseconds.
							encoder.queueInputBuffer(index, 0, image.getPlanes()[0].getBuffer().capacity()+image.getPlanes()[1].getBuffer().capacity()+image.getPlanes()[2].getBuffer().capacity(), pts / 1000, 0);
						} else if (image.getPlanes()[2].getPixelStride() == 2) {
							supportedFormat = PixelFormat.PIX_FMT_NV12;
							double maxCapacity = Math.max(image.getPlanes()[0].getBuffer().capacity(), image.getPlanes()[1].getBuffer().capacity());
							byte[] cacheBuffer = new byte[(int) maxCapacity];
							//clear yuv data
							Arrays.fill(cacheBuffer, (byte) 0);
							image.getPlanes()[0].getBuffer().put(cacheBuffer, 0, image.getPlanes()[0].getBuffer().capacity());
							image.getPlanes()[1].getBuffer().put(cacheBuffer, 0, image.getPlanes()[1].getBuffer().capacity());
							encoder.queueInputBuffer(index, 0, image.getPlanes()[0].getBuffer().capacity()+image.getPlanes()[1].getBuffer().capacity(),System.nanoTime()/1000,0);
						} else {
							// The dequeued buffer is still handed back with zero size before init
							// returns with an error.
							this.status = ERROR_INIT_MEDIA_CODEC;
							encoder.queueInputBuffer(index, 0, 0, 0, 0);
							reportEvent(nativeHandle, 6,ERROR_INIT_MEDIA_CODEC, TAG,"the supported format is not neither yuv420 nor nv12---pixel_stride="+image.getPlanes()[1].getPixelStride() ,true);
							return;
						}
					}else {
						this.status = ERROR_INIT_MEDIA_CODEC;
						reportEvent(nativeHandle, 6,ERROR_INIT_MEDIA_CODEC, TAG,"the input image planes size is "+image.getPlanes().length ,true);
						return;
					}
				}
			}else {
				// One frame is drawn through GLDrawer onto the input surface so the encoder
				// produces output and exposes its format.
				supportedFormat = PixelFormat.PIX_FMT_MEDIA_CODEC_SURFACE;
				GLDrawer glDrawer = new GLDrawer(width, height,surface);
				glDrawer.init();
				glDrawer.draw();
				glDrawer.release();
			}

			// Up to three 100 ms waits for INFO_OUTPUT_FORMAT_CHANGED, which carries csd-0/csd-1;
			// any other index, including real output, is only logged.
			int tryExtraTime = 3;
			for (int i = 0; i< tryExtraTime; i++) {
				int index=encoder.dequeueOutputBuffer(info,DEQUEUE_BUFFER_TIME_OUT_100_MILLI);
				if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
					fillExtraData();
					break;
				}else {
					reportEvent(nativeHandle, 3,0, TAG,"try to get extra data-------index="+index ,false);
				}
			}
			// This surface belongs to the configuration that is about to be reset; a new one is
			// created after reconfiguring.
			if (this.surface != null) {
				this.surface.release();
			}
			//at now,check if fail to get extra data or format change
			if(this.extraData == null){
				reportEvent(nativeHandle, 6,ERROR_INIT_MEDIA_CODEC, TAG,"fail to get extra data from media codec" ,true);
				this.status = ERROR_CAN_NOT_GET_EXTRA_DATA;
				return;
			}
			//clear the status of the media codec and start it again
			encoder.reset();
			// After reset the codec is uninitialized and the probe frame and its output are
			// discarded, so the same format must be configured again before start.
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			if (this.mode == MEDIA_CODEC_MODE_SURFACE) {
				surface = encoder.createInputSurface();
			}
			encoder.start();
			// The output thread starts only after the second start, so it never sees probe output.
			start();
			reportEvent(nativeHandle, 3,0, TAG,"init media codec encoder success---mode="+this.mode ,false);
		} catch (Exception e) {
			// Reached by any exception in init, including from createEncoderByType, configure or
			// the probe.
			this.status = ERROR_INIT_MEDIA_CODEC;
			reportEvent(nativeHandle, 6,ERROR_INIT_MEDIA_CODEC, TAG,"fail to init MediaCodecEncoder,mode="+this.mode+",stack trace:\n"+Log.getStackTraceString(e) ,true);
			e.printStackTrace();
		}
	}

	/**
	 * 创建基本编码格式
	 * @return
	 */
	private MediaFormat createBaseFormat() {
		// Both configure calls in init use a format built here, so the probe and the real session
		// share the same settings.
		MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
		// Set some properties.  Failing to specify some of these can cause the MediaCodec
		// configure() call to throw an unhelpful exception.
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		// KEY_I_FRAME_INTERVAL is in seconds. fps 30 with gop 60 gives ceil(2)=2, and fps 30
		// with gop 10 gives ceil(0.33)=1. The result is never below 1.
		int iFrameInterval = Math.max((int) Math.ceil(gop / ((float) fps)), 1);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		// Surface input requires COLOR_FormatSurface; YUV420Flexible makes getInputImage return
		// planes whose layout init then inspects.
		if(this.mode == MEDIA_CODEC_MODE_SURFACE){
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		}else{
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		}
		return format;
	}

	/**
	 * Returns PIX_FMT_NONE's code until the probe has chosen a format, and also if no probe buffer
	 * was obtained.
	 */
	public int getSupportedFormat(){
		return this.supportedFormat.code;
	}

	private void start() {
		// The runnable holds only a WeakReference, so the running thread does not keep the encoder
		// reachable.
		thread = new Thread(new EncodeRunnable(new WeakReference<MediaCodecEncoder>(this)),"encode_thread");
		thread.start();
	}

	static class EncodeRunnable implements Runnable {
		private final WeakReference<MediaCodecEncoder> encoderReference;

		public EncodeRunnable(WeakReference<MediaCodecEncoder> reference) {
			this.encoderReference = reference;
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Read again on each pass so that a collected encoder ends the loop.
					MediaCodecEncoder encoder = this.encoderReference.get();
					if (encoder == null) {
						Log.d(TAG, "MediaCodecEncoder has been destroyed by gc");
						break;
					}
					if (encoder.endOfStreamErrorFlag) {
						encoder.reportEvent(encoder.nativeHandle, 3,0, TAG,"call signalEndOfInputStream error,force to quit the thread" ,false);
						break;
					}
					// Blocks up to 10 s for output; negative indices such as try-again or
					// format-changed are only logged.
					int index = encoder.encoder.dequeueOutputBuffer(encoder.info, 10000 * 1000);
					encoder.reportEvent(encoder.nativeHandle, 3, 0, TAG, String.format(Locale.getDefault(), "onOutputBufferAvailable-----index=%d,offset=%d,size=%d,pts=%d,flags=%d", index, encoder.info.offset, encoder.info.size, encoder.info.presentationTimeUs, encoder.info.flags), false);
					// The end-of-stream flag, from flush's empty image buffer or
					// signalEndOfInputStream, ends the loop.
					if ((encoder.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}

					if (index >= 0) {
						if (encoder.info.size > 0) {
							ByteBuffer buffer = encoder.encoder.getOutputBuffer(index);
							//过滤sps(0x67)/pps(0x68)数据
							if (buffer != null && buffer.get(4) != 0x67 && buffer.get(4) != 0x68 && encoder.callback != null) {
								long pts;
								// pts is milliseconds since the first delivered frame: the first
								// frame gets 0, and one delivered 40 ms later gets 40. The codec's
								// presentationTimeUs is not used.
								if (encoder.startTime == 0) {
									encoder.startTime = System.currentTimeMillis();
									pts = 0;
								} else {
									pts = System.currentTimeMillis() - encoder.startTime;
								}
								EncodeCallback callback = encoder.callback;
								// The buffer is released back to the codec right after this call
								// returns, so its contents are valid only during the callback.
								callback.onEncode(buffer, encoder.info.offset, encoder.info.size, pts, (encoder.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
							}
							encoder.encoder.releaseOutputBuffer(index, false);
						}
					}
				}

			} catch (Exception e) {
				// Any codec exception ends the loop; it is reported as a run error if the encoder
				// is still reachable, otherwise only logged.
				MediaCodecEncoder encoder = this.encoderReference.get();
				if (encoder != null) {
					encoder.reportEvent(encoder.nativeHandle, 6,ERROR_MEDIA_CODEC_RUN_ERROR, TAG,"encode thread occur error:"+Log.getStackTraceString(e) ,true);
				}else {
					Log.e(TAG, "encode thread occur error:"+Log.getStackTraceString(e));
				}
			}
			// An exit event is sent on every exit path, normal or after an exception.
			MediaCodecEncoder encoder = this.encoderReference.get();
			if(encoder != null){
				encoder.reportEvent(encoder.nativeHandle, 3,0, TAG,"encode thread exit" ,true);
			}else {
				Log.d(TAG,"encode thread exit");
			}
		}
	}


	/**
	 * Reads the current output format, so it must run right after INFO_OUTPUT_FORMAT_CHANGED; if
	 * SPS or PPS is missing, extraData stays null and init fails.
	 */
	private void fillExtraData() {
		ByteBuffer sps = encoder.getOutputFormat().getByteBuffer("csd-0");
		ByteBuffer pps = encoder.getOutputFormat().getByteBuffer("csd-1");
		if (sps == null || pps == null) {
			this.status = ERROR_CAN_NOT_GET_EXTRA_DATA;
			return;
		}
		// Sized from the remaining bytes: a 20-byte SPS and an 8-byte PPS give 28 bytes.
		extraData = ByteBuffer.allocateDirect(sps.remaining() + pps.remaining());
		extraData.put(sps);
		extraData.put(pps);
	}

	public Surface getSurface() {
		return surface;
	}

	/**
	 * Image mode only. A null argument queues an empty end-of-stream buffer instead of a frame. If
	 * no input buffer frees up within 100 ms, the frame is dropped without any report.
	 */
	public void encode(ByteBuffer yuv) {
		if (mode == MEDIA_CODEC_MODE_SURFACE) {
			//do nothing,because the input data is drawn by surface
			return;
		}
		int index = this.encoder.dequeueInputBuffer(DEQUEUE_BUFFER_TIME_OUT_100_MILLI);
		if (index < 0) {
			return;
		}
		try {
			if (yuv == null) {
				encoder.queueInputBuffer(index,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				Image image = encoder.getInputImage(index);
				int planeSize = this.supportedFormat == PixelFormat.PIX_FMT_NV12 ? 2 : 3;
				// yuv is read in order, and each plane takes exactly its capacity by moving yuv's
				// limit. With plane capacities 100 and 50, bytes 0-99 and 100-149 are copied and
				// totalSize is 150. A shorter yuv makes limit() throw, which is handled by the
				// catch below.
				yuv.position(0);
				int totalSize = 0;
				for (int i = 0; i < planeSize; i++) {
					ByteBuffer byteBuffer = image.getPlanes()[i].getBuffer();
					byteBuffer.position(0);
					totalSize += byteBuffer.capacity();
					yuv.limit(yuv.position() + byteBuffer.capacity());
					byteBuffer.put(yuv);
				}
				// The declared size is the sum of the plane capacities that were copied.
				encoder.queueInputBuffer(index, 0, totalSize, System.nanoTime() / 1000, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The dequeued buffer is handed back with zero size.
				encoder.queueInputBuffer(index, 0, 0, 0, 0);
			} catch (Exception ignored) {
			}
			// Status records the failure, but later encode calls still run.
			this.status = ERROR_MEDIA_CODEC_RUN_ERROR;
			reportEvent(nativeHandle, 6,ERROR_MEDIA_CODEC_RUN_ERROR, TAG, String.format(Locale.getDefault(), "encode  error:mode=%d,stack trace:\n%s", mode, Log.getStackTraceString(e)) ,true);
		}
	}

	/**
	 * 发送流结束标识
	 */
	public void flush() {
		// Image mode ends the stream with an empty flagged input buffer; surface mode has no input
		// buffers, so it must call signalEndOfInputStream.
		if (mode == MEDIA_CODEC_MODE_IMAGE) {
			encode(null);
		} else {
			try {
				encoder.signalEndOfInputStream();
			} catch (Exception e){
				e.printStackTrace();
				endOfStreamErrorFlag = true;
				reportEvent(nativeHandle, 6,ERROR_MEDIA_CODEC_RUN_ERROR, TAG, String.format(Locale.getDefault(), "flush  error:mode=%d,stack trace :\n%s", mode, Log.getStackTraceString(e)) ,true);
			}
		}
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Waits up to 5 s for the output thread to reach end of stream, so flush should come first;
	 * the codec is released after the wait whether or not the thread has ended.
	 */
	public void release() {
		if(this.thread != null && this.thread.isAlive()){
			try {
				reportEvent(nativeHandle, 3,0, TAG, "wait  end fo stream for 5000ms" ,false);
				this.thread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			reportEvent(nativeHandle, 3,0, TAG, "continue to release process" ,false);
		}
		if (this.encoder != null) {
			this.encoder.release();
		}
		if (this.surface != null) {
			this.surface.release();
		}
	}

	/**
	 * Read by the output thread for each buffer; while it is null, output is dequeued and released
	 * without delivery.
	 */
	public void setEncodeCallback(EncodeCallback callback) {
		this.callback = callback;
	}

	/**
	 * Non-null only after init succeeded; holds SPS then PPS, taken from csd-0 and csd-1.
	 */
	public ByteBuffer getExtraData() {
		return extraData;
	}

	@Override
	public int compare(MediaCodecInfo.CodecProfileLevel o1, MediaCodecInfo.CodecProfileLevel o2) {
		// Descending order: the higher profile comes first, and within one profile levels 8 and 16
		// sort as 16 then 8.
		if(o1.profile != o2.profile){
			return o2.profile - o1.profile;
		}
		return o2.level - o1.level;
	}

	/**
	 * Native sink for events: failures in init, encode and flush use severity 6 with isError true,
	 * and progress messages use severity 3.
	 */
	private native void reportEvent(long nativeHandle,int severity ,int code,String tag,String msg,boolean isError);
}
