// Stands in for the game's native code: records the natives of jp.galvoza.mkf.mov.MoviePlayer.
package nativeside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.galvoza.mkf.mov.MoviePlayer", isInAndroidSdk = false)
public class MoviePlayerNatives {
    /** What the game answers at the end of a movie: true plays it again. */
    public static boolean playAgain;

    @Implementation
    protected static void nativeReadyToPlay(int width, int height, float duration) {
        NativeCalls.record("nativeReadyToPlay", width, height, duration);
    }

    @Implementation
    protected static void nativeFrameAvailable(float time) {
        NativeCalls.record("nativeFrameAvailable", time);
    }

    @Implementation
    protected static boolean nativeCompletion() {
        NativeCalls.record("nativeCompletion");
        return playAgain;
    }
}
