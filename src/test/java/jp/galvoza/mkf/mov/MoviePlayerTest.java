/*
 * Drives MoviePlayer through Robolectric's ShadowMediaPlayer and checks the calls it makes back to
 * native code, as recorded in NativeCalls. setUp turns every source into a 2000 ms, 320×240 movie
 * that prepares at once. Each test then moves the paused main looper forward by hand with idleFor,
 * so preparation, playback time, completion and frame callbacks happen at known moments.
 */
package jp.galvoza.mkf.mov;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

import jp.galvoza.mkf.ExampleActivity;
import nativeside.MoviePlayerNatives;
import nativeside.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    private ActivityController<ExampleActivity> activity;
    private String path;

    @Before
    public void setUp() throws Exception {
        NativeCalls.CALLS.clear();
        MoviePlayerNatives.playAgain = false;
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        path = File.createTempFile("movie", ".mp4", activity.get().getFilesDir()).getPath();
        // MediaInfo(2000, 0) means a 2000 ms duration and no preparation delay for any source,
        // which is why readiness reports 2f seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow has no real video, so each new player is given its size by reflection.
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
            // as on a device, a call in the wrong state puts the player in its error state
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; idleFor(0) runs
     * only what is due already.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void openReportsReadyAndPlaysFromTheTimeToTheEnd() {
        assertTrue(MoviePlayer.open(path));
        idleFor(0);
        assertArrayEquals(new Object[]{320, 240, 2f}, NativeCalls.of("nativeReadyToPlay").get(0));
        // From 500 ms into a 2000 ms movie the end is 1500 ms away: at 1400 ms it still plays, and
        // 200 ms more passes the end.
        MoviePlayer.playAtTime(0.5f);
        idleFor(1400);
        assertTrue(MoviePlayer.isPlaying());
        assertTrue(NativeCalls.of("nativeCompletion").isEmpty());
        idleFor(200);
        assertEquals(1, NativeCalls.of("nativeCompletion").size());
        assertFalse(MoviePlayer.isPlaying());
        activity.pause().resume();
        assertFalse(MoviePlayer.isPlaying());
    }

    @Test
    public void nativeCompletionCanPlayItAgain() {
        // With this flag set, the completion callback is expected to restart the movie, so it is
        // still playing after reaching its end at 2000 ms.
        MoviePlayerNatives.playAgain = true;
        MoviePlayer.open(path);
        idleFor(0);
        MoviePlayer.playAtTime(1.5f);
        idleFor(600);
        assertEquals(1, NativeCalls.of("nativeCompletion").size());
        assertTrue(MoviePlayer.isPlaying());
    }

    @Test
    public void pausingTheActivityPausesTheMovie() {
        MoviePlayer.open(path);
        idleFor(0);
        MoviePlayer.playAtTime(0f);
        idleFor(0);
        activity.pause();
        assertFalse(MoviePlayer.isPlaying());
        activity.resume();
        assertTrue(MoviePlayer.isPlaying());
    }

    @Test
    public void stoppingOrPausingBeforePlayingKeepsThePlayerUsable() {
        MoviePlayer.open(path);
        idleFor(0);
        // Both stop and the pause come before playback starts; under the EMULATE behaviour, a call
        // that the player's state does not allow would put the player in error.
        MoviePlayer.stop();
        activity.pause().resume();
        MoviePlayer.playAtTime(0f);
        idleFor(0);
        assertTrue(MoviePlayer.isPlaying());
    }

    /** What the device does when the decoder has drawn a frame into the texture. */
    private static void frameDrawn(WeakReference<SurfaceTexture> texture) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, texture));
    }

    @Test
    public void framesReportTheirTimeUntilTheMovieCloses() {
        MoviePlayer.open(path);
        idleFor(0);
        MoviePlayer.playAtTime(0.5f);
        idleFor(0);
        // The private player and its SurfaceTexture are read so that a frame can be faked on that
        // texture.
        Object player = ReflectionHelpers.getStaticField(MoviePlayer.class, "mMoviePlayer");
        WeakReference<SurfaceTexture> texture = new WeakReference<>(ReflectionHelpers.getField(player, "mSurfaceTexture"));
        frameDrawn(texture);
        idleFor(0);
        // No time has passed since playAtTime(0.5f), so 0.5 is reported.
        assertArrayEquals(new Object[]{0.5f}, NativeCalls.of("nativeFrameAvailable").get(0));
        frameDrawn(texture);
        // The second frame is queued, but close runs before the looper delivers it, so it must not
        // be reported.
        MoviePlayer.close();
        idleFor(0);
        assertEquals(1, NativeCalls.of("nativeFrameAvailable").size());
    }

    @Test
    public void missingFileDoesNotOpen() {
        assertFalse(MoviePlayer.open(path + ".missing"));
        idleFor(0);
        assertTrue(NativeCalls.CALLS.isEmpty());
    }
}
