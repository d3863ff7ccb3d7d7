/*
 * Plays a movie file into an OpenGL external texture. open creates the texture, a SurfaceTexture
 * on it and a MediaPlayer that decodes into that surface and prepares in the background. The
 * prepared, seek, completion and frame callbacks then drive the Listener. The mSync lock and
 * mFrameAvailableReceived flag hand each decoded frame from the frame callback to prepareToDraw,
 * which latches it. playAtTime and onSeekComplete split starting in two, so playing begins only
 * after a seek finishes.
 */
package jp.galvoza.mkf.mov;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES30;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class MoviePlayerImpl
        implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    /**
     * Guards the player, texture and frame flag, which are shared between the frame callback,
     * close and prepareToDraw.
     */
    private final Object mSync = new Object();
    private int mTexture = 0;
    private float[] mTransformMatrix = new float[16];
    private Listener mListener;
    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * True from a frame's arrival until prepareToDraw latches it; the listener is told only when
     * it changes from false to true.
     */
    private boolean mFrameAvailableReceived = false;
    /**
     * Playback the caller wants, kept apart from MediaPlayer state so that seek completion and
     * resume know whether to start.
     */
    private boolean mPlaying;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean open(String path) {
        int[] textures = new int[1];
        // This needs a current GL context on this thread; if a later step fails, the texture stays
        // set and close deletes it.
        GLES30.glGenTextures(1, textures, 0);
        mTexture = textures[0];

        mFrameAvailableReceived = false;

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(path);
            FileDescriptor fileDescriptor = fileInputStream.getFD();

            mSurfaceTexture = new SurfaceTexture(mTexture);
            mSurfaceTexture.setOnFrameAvailableListener(this);

            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(fileDescriptor);
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            // This returns before preparation ends, so true from open only means loading began;
            // onPrepared reports readiness later.
            mMediaPlayer.prepareAsync();

            surface.release();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    // The descriptor has already been given to setDataSource, so the stream is
                    // closed on both the success and failure paths.
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public void close() {
        synchronized (mSync) {
            if (mTexture != 0) {
                GLES30.glDeleteTextures(1, new int[]{mTexture}, 0);
                mTexture = 0;
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            mFrameAvailableReceived = false;
        }
    }

    public void playAtTime(float time) {
        if (mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        mPlaying = true;
        // Seconds become milliseconds, e.g. 1.5 s seeks to 1500. Start follows in onSeekComplete
        // because mPlaying is set.
        mMediaPlayer.seekTo((int) (time * 1000.0f));
    }

    public void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        mPlaying = false;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mSync) {
            // close() may have released the player on another thread.
            if (mMediaPlayer == null) {
                return;
            }
            // Milliseconds become seconds, e.g. 2500 becomes 2.5.
            float time = mMediaPlayer.getCurrentPosition() * 0.001f;

            if (!mFrameAvailableReceived && mListener != null) {
                mListener.onFrameAvailable(time);
            }
            mFrameAvailableReceived = true;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mListener != null) {
            if (mListener.onCompletion()) {
                // Starting again after completion replays the movie when the native side asks for
                // a loop.
                mediaPlayer.start();
            } else {
                mPlaying = false;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mListener != null) {
            mListener.onReadyToPlay(
                    mediaPlayer.getVideoWidth(),
                    mediaPlayer.getVideoHeight(),
                    mediaPlayer.getDuration() * 0.001f);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // シーク完了後、再生要求があれば再生を開始
        if (mPlaying && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void prepareToDraw(int unit, float[] transformMatrix) {
        synchronized (mSync) {
            if (mFrameAvailableReceived && mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTransformMatrix);
                mFrameAvailableReceived = false;
            }
        }

        // When no new frame was latched, the previous matrix is reused; before the first frame it
        // is all zeros. The caller's array needs at least 16 floats.
        System.arraycopy(mTransformMatrix, 0, transformMatrix, 0, 16);

        // Binds as an external texture on unit GL_TEXTURE0 plus unit, e.g. 2 selects GL_TEXTURE2.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTexture);
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void onPause() {
        // A prepared player that has not started cannot be paused.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void onResume() {
        // Only restarts playback that playAtTime requested and that neither stop nor a completion
        // without looping has cleared.
        if (mMediaPlayer != null && mPlaying) {
            mMediaPlayer.start();
        }
    }

    public interface Listener {
        // 再生準備完了
        void onReadyToPlay(int width, int height, float duration);

        // フレームが更新
        void onFrameAvailable(float time);

        // 再生が完了
        boolean onCompletion();
    }
}
