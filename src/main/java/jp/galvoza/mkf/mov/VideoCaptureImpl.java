/*
 * Records a GL texture region into an H.264 MP4 file. start() creates a surface-input MediaCodec
 * encoder and a MediaMuxer writing to a temporary file, then wraps the encoder's input surface in
 * an EGL window surface. Each update() borrows the caller's current EGL context, draws the texture
 * as a full-screen quad onto that surface and drains encoded output into the muxer. stop() drains
 * to end of stream, releases GL and codec objects, copies the temporary file to the requested
 * filename and always reports the outcome to the listener. Pause state only changes the time
 * getCaptureTime() reports.
 */
package jp.galvoza.mkf.mov;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLExt;
import android.opengl.GLES30;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.galvoza.mkf.gfx.core.ShaderProgram;

class VideoCaptureImpl {

	/**
	 * Bits per pixel per frame, fed to calculateBitRate together with FrameRate and the frame
	 * size.
	 */
	private static final float Bpp = 0.125f;

	private static final String MIME_TYPE = "video/avc";

	public static interface OnCompletionListener {
		void onCompletion(@NonNull String filename, boolean success);
	}

	private static final int FrameRate = 30;
	private static final String TemporaryFilename = "capture.mp4";

	/**
	 * Dequeue timeout in microseconds (10 ms), used by drainEncoder for every dequeueOutputBuffer
	 * call.
	 */
	private static final int TimeoutUsec = 10000;
	/**
	 * The EGL_RECORDABLE_ANDROID config attribute, which the EGL10 constants lack; requesting it
	 * lets the window surface feed a video encoder.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private static final String VertexShaderSource =
		"#version 300 es\n" +
		"layout (location = 0) in lowp vec2 position;\n" +
		"uniform lowp vec4 uvs;\n" +
		"out lowp vec2 v_texcoord0;\n" +
		"void main() {\n" +
		"gl_Position = vec4(position, 0.0, 1.0);\n" +
		"v_texcoord0 = position * 0.5 + 0.5;\n" +
		"v_texcoord0 *= uvs.zw;\n" +
		"v_texcoord0 += uvs.xy;\n" +
		"}";

	private static final String FragmentShaderSource =
		"#version 300 es\n" +
		"uniform lowp sampler2D texture0;\n" +
		"in lowp vec2 v_texcoord0;\n" +
		"layout (location = 0) out lowp vec4 frag_color0;\n" +
		"void main() {\n" +
		"frag_color0 = texture(texture0, v_texcoord0);\n" +
		"}";

	private OnCompletionListener mListener;
	private File mTemporaryFile;

	private MediaCodec.BufferInfo mBufferInfo;
	private MediaCodec mMediaCodec;
	private MediaMuxer mMediaMuxer;

	// video parameter
	private int mWidth;
	private int mHeight;
	/**
	 * Texture rectangle as {u0, v0, uScale, vScale}, uploaded unchanged to the shader's uvs
	 * uniform.
	 */
	private float[] mUVs = new float[4];
	private String mFilename;
	private int mTexture;

	private ShaderProgram mProgram;
	private int mVertexArray;
	private int mVertexBuffer;
	private int mSampler;

	private boolean mRunning = false;
	private boolean mCancelled = false;

	/**
	 * Set by drainEncoder when the encoder reports its output format; -1 until then.
	 */
	private int mTrackIndex = -1;
	private boolean mMuxerStarted = false;
	private Surface mInputSurface;

	private EGLDisplay mDisplay = EGL10.EGL_NO_DISPLAY;
	private EGLSurface mSurface = EGL10.EGL_NO_SURFACE;

	/**
	 * Set on the first update() after start(); getCaptureTime() measures from here.
	 */
	private Date mFirstFrameDate = null;
	private Date mPauseDate = null;
	/**
	 * Accumulated milliseconds spent paused, added to by resume() and subtracted in
	 * getCaptureTime().
	 */
	private long mTotalPauseTime = 0;
	private boolean mPaused = false;

	/**
	 * Only stores parameters and resolves the temporary path; no codec, muxer or GL object exists
	 * until start().
	 */
	VideoCaptureImpl(@NonNull Activity activity,
					 int width,
					 int height,
					 @NonNull String filename,
					 int texture,
					 float u0,
					 float v0,
					 float uScale,
					 float vScale,
					 OnCompletionListener listener) {

		mTemporaryFile = pathForTemporaryFile(activity);

		mWidth = width;
		mHeight = height;
		mFilename = filename;
		mTexture = texture;
		mUVs[0] = u0;
		mUVs[1] = v0;
		mUVs[2] = uScale;
		mUVs[3] = vScale;
		mListener = listener;
	}

	/**
	 * Must be called while an EGL context is current, because setupGL creates GL objects in it. On
	 * any failure, cancel() runs, so the listener is still notified with success false.
	 */
	public boolean start() {

		if (!removeTemporaryFile()) {
			return false;
		}

		try {
			prepareToCapture(mTemporaryFile.getAbsolutePath());
		} catch (Exception e) {
			cancel();
			return false;
		}

		if (!setupGL()) {
			cancel();
			return false;
		}

		// mRunning is set only after every step succeeds, so a failed start leaves stop()
		// reporting false.
		mFirstFrameDate = null;

		mRunning = true;
		mCancelled = false;

		return true;
	}

	public void pause() {
		if (!mPaused) {
			mPauseDate = new Date();
			mPaused = true;
		}
	}

	public void resume() {
		if (mPaused) {
			// Example: paused at 5,000 ms and resumed at 7,500 ms adds 2,500 ms to
			// mTotalPauseTime.
			long pauseTime = new Date().getTime() - mPauseDate.getTime();
			mTotalPauseTime += pauseTime;
			mPaused = false;
			mPauseDate = null;
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * Draining with end of stream flushes the encoder's pending frames into the muxer before the
	 * muxer is stopped in stopCapture().
	 */
	public void stop() {

		if (mMediaCodec != null && mMediaMuxer != null) {
			try {
				drainEncoder(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		releaseGL();
		stopCapture();

		boolean success;

		// Cancelled or never-started captures skip the copy, so the destination file is left
		// untouched.
		if (mCancelled || !mRunning) {
			success = false;
		} else {
			success = moveCaptureFile();
		}

		mRunning = false;
		mFirstFrameDate = null;

		if (mListener != null) {
			mListener.onCompletion(mFilename, success);
		}
	}

	public void cancel() {
		mCancelled = true;
		stop();
	}

	/**
	 * Does not check mPaused; pausing only affects the value getCaptureTime() reports.
	 */
	public void update() {
		if (!mRunning) return;

		if (mFirstFrameDate == null) {
			mFirstFrameDate = new Date();
		}
		drawFrame();
	}

	public float getCaptureTime() {
		if (!mRunning) return -1.0f;
		if (mFirstFrameDate == null) return 0.0f;
		// Example: first frame 10,000 ms ago with 2,000 ms paused gives (10000 - 2000) * 0.001 =
		// 8.0 seconds.
		return (float)(new Date().getTime() - mFirstFrameDate.getTime() - mTotalPauseTime) * 0.001f;
	}

	private void prepareToCapture(@NonNull String outputPath) {

		mBufferInfo = new MediaCodec.BufferInfo();

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// Example: 1280x720 gives 0.125 * 30 * 1280 * 720 = 3,456,000 bits per second.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, calculateBitRate(Bpp, FrameRate, mWidth, mHeight));
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FrameRate);
		// Interval is in seconds, so a key frame is requested every 10 seconds.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		try {
			// If creation fails, mMediaCodec stays null and configure below throws, which start()
			// turns into cancel().
			mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The input surface must be created after configure and before start, as MediaCodec
		// requires for surface input.
		mInputSurface = mMediaCodec.createInputSurface();
		mMediaCodec.start();

		try {
			mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch(final Exception e) {
			throw new RuntimeException("");
		}

		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	/**
	 * Fields are nulled even if a release throws, so a later stop() will not try to drain this
	 * codec again.
	 */
	private void stopCapture() {
		try {
			if (mMediaMuxer != null) {
				// A muxer that never started has nothing to stop.
				if (mMuxerStarted) {
					mMediaMuxer.stop();
				}
				mMediaMuxer.release();
			}
			if (mInputSurface != null) {
				mInputSurface.release();
			}
			if (mMediaCodec != null) {
				mMediaCodec.stop();
				mMediaCodec.release();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		mMediaCodec = null;
		mInputSurface = null;
		mMediaMuxer = null;
	}

	/**
	 * With endOfStream false, this returns as soon as no output is ready. With true, it loops
	 * until a buffer flagged end of stream arrives.
	 */
	private void drainEncoder(boolean endOfStream) {
		if (endOfStream) {
			mMediaCodec.signalEndOfInputStream();
		}

		int encoderStatus;
		for (;;) {
			encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TimeoutUsec);

			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// at end of stream keep polling until the codec signals the end
				if (!endOfStream) {
					break;
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The muxer accepts its track only before start(), so a second format change
				// cannot be handled.
				if (mMuxerStarted) {
					throw new RuntimeException("");
				}

				MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
				mTrackIndex = mMediaMuxer.addTrack(mediaFormat);
				mMediaMuxer.start();
				mMuxerStarted = true;
			} else if (encoderStatus < 0) {
				// do nothing
			} else {
				ByteBuffer encodeData = mMediaCodec.getOutputBuffer(encoderStatus);

				if (encodeData == null) {
					throw new RuntimeException("");
				}

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size > 0) {
					if (!mMuxerStarted) {
						throw new RuntimeException("");
					}
					// Restricting position and limit to the reported range makes the muxer write
					// only this sample's bytes.
					encodeData.position(mBufferInfo.offset);
					encodeData.limit(mBufferInfo.offset + mBufferInfo.size);
					mMediaMuxer.writeSampleData(mTrackIndex, encodeData, mBufferInfo);
				}
				// Every dequeued buffer is returned to the codec, including empty and config ones,
				// or the encoder runs out of output buffers.
				mMediaCodec.releaseOutputBuffer(encoderStatus, false);

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
	}

	private boolean setupGL() {

		EGL10 egl = (EGL10) EGLContext.getEGL();

		mDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (EGL10.EGL_NO_DISPLAY == mDisplay) {
			return false;
		}

		EGLConfig config = chooseEGLConfig(egl, mDisplay);
		if (config == null) {
			return false;
		}

		// Wraps the encoder's input surface, so each eglSwapBuffers on it submits one frame to the
		// encoder.
		mSurface = createEGLSurface(egl, mDisplay, config, mInputSurface);
		if (EGL10.EGL_NO_SURFACE == mSurface) {
			return false;
		}

		mProgram = new ShaderProgram(VertexShaderSource, FragmentShaderSource);

		// Four corners in triangle-strip order covering clip space; the vertex shader maps them to
		// texture coordinates (u0, v0) through (u0 + uScale, v0 + vScale).
		float[] data = {
			-1.0f,  1.0f,
			-1.0f, -1.0f,
			1.0f,  1.0f,
			1.0f, -1.0f
		};

		// glBufferData reads from a direct buffer in native byte order; a heap or wrong-order
		// buffer would upload wrong values.
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * Float.BYTES);
		buffer.order(ByteOrder.nativeOrder());

		FloatBuffer floatBuffer = buffer.asFloatBuffer();
		floatBuffer.put(data);
		floatBuffer.position(0);

		int[] vertexArray = new int[1];
		GLES30.glGenVertexArrays(1, vertexArray, 0);
		GLES30.glBindVertexArray(vertexArray[0]);

		int[] vertexBuffer = new int[1];
		GLES30.glGenBuffers(1, vertexBuffer, 0);
		GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer[0]);
		GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.length * Float.BYTES, floatBuffer, GLES30.GL_STATIC_DRAW);
		GLES30.glEnableVertexAttribArray(0);
		// Recorded in the vertex array: attribute 0 takes two tightly packed floats from the start
		// of the bound buffer.
		GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, 0);
		GLES30.glBindVertexArray(0);

		mVertexArray = vertexArray[0];
		mVertexBuffer = vertexBuffer[0];

		// The sampler bound to unit 0 overrides the texture's own filtering and wrap settings, so
		// texels are copied unfiltered and clamped at the edges.
		int[] sampler = new int[1];
		GLES30.glGenSamplers(1, sampler, 0);
		GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
		GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
		GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		mSampler = sampler[0];

		return true;
	}

	private void releaseGL() {

		EGL10 egl = (EGL10) EGLContext.getEGL();

		// Only a surface created by setupGL is destroyed; after a failed setup either handle may
		// still be the "none" value.
		if ((EGL10.EGL_NO_DISPLAY != mDisplay) && (EGL10.EGL_NO_SURFACE!= mSurface)) {
			egl.eglDestroySurface(mDisplay, mSurface);
		}

		// Names that are still 0 after a failed setup are ignored by the glDelete calls.
		GLES30.glDeleteVertexArrays(1, new int[] { mVertexArray }, 0);
		GLES30.glDeleteBuffers(1, new int[] { mVertexBuffer }, 0);
		GLES30.glDeleteSamplers(1, new int[] { mSampler }, 0);
		if (mProgram != null) {
			mProgram.release();
		}

		mProgram = null;
		mVertexArray = 0;
		mVertexBuffer = 0;
		mSampler = 0;
		// Resetting mSurface makes any later drawFrame() return early.
		mSurface = EGL10.EGL_NO_SURFACE;
		mDisplay = EGL10.EGL_NO_DISPLAY;
	}

	private void drawFrame() {

		EGL10 egl = (EGL10) EGLContext.getEGL();

		// Rendering reuses the caller's context, so the GL objects made in setupGL must belong to
		// it or share with it.
		EGLContext context = egl.eglGetCurrentContext();
		if (EGL10.EGL_NO_CONTEXT == context) {
			return;
		}

		if (EGL10.EGL_NO_SURFACE == mSurface) {
			return;
		}

		// The caller's surfaces and viewport are saved so they can be restored at the end and the
		// caller's own rendering continues unaffected.
		EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);

		if (!egl.eglMakeCurrent(mDisplay, mSurface, mSurface, context)) {
			return;
		}

		int[] viewport = new int[4];
		GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0);
		GLES30.glViewport(0, 0, mWidth, mHeight);

		GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

		mProgram.bind();
		GLES30.glDisable(GLES30.GL_DEPTH_TEST);
		GLES30.glDisable(GLES30.GL_CULL_FACE);
		GLES30.glEnable(GLES30.GL_BLEND);
		GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

		GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTexture);
		GLES30.glBindSampler(0, mSampler);
		GLES30.glUniform1i(mProgram.getUniformLocation("texture0"), 0);
		GLES30.glUniform4fv(mProgram.getUniformLocation("uvs"), 1, mUVs, 0);

		GLES30.glBindVertexArray(mVertexArray);
		GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
		// Rendering is finished before the swap hands the frame to the encoder.
		GLES30.glFinish();

		egl.eglSwapBuffers(mDisplay, mSurface);

		try {
			// A non-blocking drain after each frame keeps encoder output moving into the muxer.
			drainEncoder(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		egl.eglMakeCurrent(mDisplay, drawSurface, readSurface, context);
		GLES30.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private EGLConfig chooseEGLConfig(EGL10 egl, EGLDisplay display) {

		int[] attrs = {
			EGL10.EGL_SURFACE_TYPE,		EGL10.EGL_WINDOW_BIT,
			EGL10.EGL_RENDERABLE_TYPE,	EGLExt.EGL_OPENGL_ES3_BIT_KHR,
			EGL10.EGL_BLUE_SIZE,		8,
			EGL10.EGL_GREEN_SIZE,		8,
			EGL10.EGL_RED_SIZE,			8,
			EGL_RECORDABLE_ANDROID,		1,
			EGL10.EGL_NONE
		};

		// Only one config is requested. If none matches, configs[0] stays null and setupGL fails.
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];

		if (!egl.eglChooseConfig(display, attrs, configs, configs.length, numConfigs)) {
			return null;
		}

		return configs[0];
	}

	private EGLSurface createEGLSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window) {
		// A null window, for example no input surface, yields EGL_NO_SURFACE, which setupGL treats
		// as failure.
		if ((config != null) && (window != null)) {
			return egl.eglCreateWindowSurface(display, config, window, null);
		} else {
			return EGL10.EGL_NO_SURFACE;
		}
	}

	private static File pathForTemporaryFile(@NonNull Activity activity) {
		// The mkdirs result is ignored; it also returns false when the directory already exists.
		File path = new File(activity.getFilesDir(), "tmp");
		path.mkdirs();
		return new File(path.getPath() + "/" + TemporaryFilename);
	}

	/**
	 * start() fails if a leftover temporary file exists and cannot be deleted.
	 */
	private boolean removeTemporaryFile() {
		if (mTemporaryFile.exists()) {
			return mTemporaryFile.delete();
		} else {
			return true;
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies rather than renames, leaving the temporary file in place until the next start()
	 * deletes it. Any existing destination is deleted first; if that fails, the result is false.
	 */
	private boolean moveCaptureFile() {
		File src = mTemporaryFile;
		File dst = new File(mFilename);

		if (dst.exists()) {
			if (!dst.delete()) {
				return false;
			}
		}

		InputStream in = null;
		OutputStream out = null;

		try {
			try {
				in = new FileInputStream(src);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Rethrown so the outer IOException handler returns false after the finally block
				// closes the streams.
				throw e;
			}

			out = new BufferedOutputStream(new FileOutputStream(dst));

			byte[] buf = new byte[4096];

			for (;;) {
				int len = in.read(buf);
				if (len == -1) {
					break;
				}
				out.write(buf, 0, len);
			}

			out.flush();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
			// closeStream ignores null, so this is reached even when opening a stream failed.
			closeStream(out);
		}

		return false;
	}

	private static int calculateBitRate(float Bpp, int frameRate, int width, int height) {
		// The product is computed in float and truncated toward zero by the int cast.
		return (int)(Bpp * frameRate * width * height);
	}

}
