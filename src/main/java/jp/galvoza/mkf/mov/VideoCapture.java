/*
 * Static facade over a single VideoCaptureImpl whose completion is forwarded to native code.
 * initialize stores the activity weakly. start builds the capture only when none exists and that
 * activity is still alive, and stop and cancel release it so start can run again. While no capture
 * is active, the other calls do nothing or return false or -1.
 */
package jp.galvoza.mkf.mov;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class VideoCapture {
    private static VideoCaptureImpl mVideoCapture;
    private static WeakReference<Activity> mActivity;

    public static void initialize(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static void terminate() {
        mActivity = null;
    }

    public static boolean isReady() {
        // Ready means no capture object exists.
        return mVideoCapture == null;
    }

    public static boolean start(int width, int height, @NonNull String path, int texture,
                                float u0, float v0, float uScale, float vScale) {
        if (!isReady()) {
            return false;
        }

        Activity activity = mActivity.get();
        // The weak reference lets the activity be collected; once it has been, start fails without
        // building anything.
        if (activity == null) {
            return false;
        }

        mVideoCapture = new VideoCaptureImpl(activity, width, height, path, texture,
                u0, v0, uScale, vScale,
                new VideoCaptureImpl.OnCompletionListener() {
                    @Override
                    public void onCompletion(@NonNull String path, boolean result) {
                        nativeCompletion(path, result);
                    }
                });
        // The instance stays set even if its start returns false, so isReady stays false until
        // stop or cancel.
        return mVideoCapture.start();
    }

    public static void pause() {
        if (mVideoCapture != null) {
            mVideoCapture.pause();
        }
    }

    public static void resume() {
        if (mVideoCapture != null) {
            mVideoCapture.resume();
        }
    }

    public static boolean isPaused() {
        return mVideoCapture != null && mVideoCapture.isPaused();
    }

    public static void stop() {
        if (mVideoCapture != null) {
            mVideoCapture.stop();
            mVideoCapture = null;
        }
    }

    public static void cancel() {
        if (mVideoCapture != null) {
            mVideoCapture.cancel();
            mVideoCapture = null;
        }
    }

    public static void update() {
        if (mVideoCapture != null) {
            mVideoCapture.update();
        }
    }

    public static float getCaptureTime() {
        if (mVideoCapture == null) {
            // -1 marks that no capture is running.
            return -1.0f;
        }
        return mVideoCapture.getCaptureTime();
    }

    private static native void nativeCompletion(String path, boolean result);
}
