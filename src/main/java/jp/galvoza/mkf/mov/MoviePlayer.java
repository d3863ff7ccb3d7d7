/*
 * Static facade that keeps at most one MoviePlayerImpl and routes its player events to native
 * code. open must come first: it closes any previous movie, builds a new one and hooks its three
 * callbacks to the native methods. Until open has run, and after close, the other calls do nothing
 * or report not playing.
 */
package jp.galvoza.mkf.mov;

public class MoviePlayer {
    private static MoviePlayerImpl mMoviePlayer;

    public static boolean open(String path) {
        // The old player is released first, so its texture and decoder are freed before a new one
        // is made and repeated open calls never leave two alive.
        close();

        mMoviePlayer = new MoviePlayerImpl();
        mMoviePlayer.setListener(new MoviePlayerImpl.Listener() {
            @Override
            public void onReadyToPlay(int width, int height, float duration) {
                nativeReadyToPlay(width, height, duration);
            }

            @Override
            public void onFrameAvailable(float time) {
                nativeFrameAvailable(time);
            }

            @Override
            public boolean onCompletion() {
                // The native answer decides looping: true makes the player start again, false ends
                // playback.
                return nativeCompletion();
            }
        });
        return mMoviePlayer.open(path);
    }

    public static void close() {
        if (mMoviePlayer != null) {
            mMoviePlayer.close();
            mMoviePlayer = null;
        }
    }

    public static void prepareToDraw(int unit, float[] transformMatrix) {
        if (mMoviePlayer != null) {
            mMoviePlayer.prepareToDraw(unit, transformMatrix);
        }
    }

    public static void playAtTime(float time) {
        if (mMoviePlayer != null) {
            mMoviePlayer.playAtTime(time);
        }
    }

    public static void stop() {
        if (mMoviePlayer != null) {
            mMoviePlayer.stop();
        }
    }

    public static boolean isPlaying() {
        return mMoviePlayer != null && mMoviePlayer.isPlaying();
    }

    public static void onPause() {
        if (mMoviePlayer != null) {
            mMoviePlayer.onPause();
        }
    }

    public static void onResume() {
        if (mMoviePlayer != null) {
            mMoviePlayer.onResume();
        }
    }

    private static native void nativeReadyToPlay(int width, int height, float duration);

    private static native void nativeFrameAvailable(float time);

    private static native boolean nativeCompletion();
}
