/*
 * Checks VideoCapture's start, update, stop and cancel cycle against SurfaceEncoder from the
 * device package and the native callbacks recorded in NativeCalls. Before each test, setUp makes
 * an EGL context current on the test thread, using the EGL that EGLContext.getEGL gives on the
 * test class path.
 */
package jp.galvoza.mkf.mov;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import device.SurfaceEncoder;
import jp.galvoza.mkf.ExampleActivity;
import nativeside.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {
    private File file;

    @Before
    public void setUp() {
        NativeCalls.CALLS.clear();
        // The activity is set up only to supply an app files directory for the output file.
        file = new File(Robolectric.buildActivity(ExampleActivity.class).setup().get().getFilesDir(), "movie.mp4");
        // the game's GL thread has a current context
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        // An attribute list holding only EGL_NONE asks for any config; the first one returned is
        // used to create the context.
        egl.eglChooseConfig(display, new int[] {EGL10.EGL_NONE}, configs, 1, new int[1]);
        EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
    }

    @Test
    public void capturesEachUpdateIntoTheFile() throws Exception {
        // While a capture runs, isReady is false and a second start is refused; capture time
        // begins at 0.
        assertTrue(VideoCapture.start(64, 48, file.getPath(), 3, 0, 0, 1, 1));
        assertFalse(VideoCapture.isReady());
        assertFalse(VideoCapture.start(64, 48, file.getPath(), 3, 0, 0, 1, 1));
        assertEquals(0f, VideoCapture.getCaptureTime(), 0f);
        VideoCapture.update();
        VideoCapture.update();
        VideoCapture.update();
        VideoCapture.stop();

        assertArrayEquals(new Object[] {file.getPath(), true}, NativeCalls.of("nativeCompletion").get(0));
        // Each update adds one encoder sample, numbered from 1, so three updates must leave
        // exactly samples 1, 2 and 3 in the file, in that order.
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int frame = 1; frame <= 3; frame++) {
            samples.write(SurfaceEncoder.sample(frame));
        }
        assertArrayEquals(samples.toByteArray(), Files.readAllBytes(file.toPath()));
        assertTrue(VideoCapture.isReady());
    }

    @Test
    public void cancelBeforeAnyFrameReportsFailureAndReleasesTheEncoder() {
        assertTrue(VideoCapture.start(64, 48, file.getPath(), 3, 0, 0, 1, 1));
        // Cancelling reports failure for the path, removes the file and releases the encoder's
        // input surface, and capture is ready again.
        VideoCapture.cancel();

        assertArrayEquals(new Object[] {file.getPath(), false}, NativeCalls.of("nativeCompletion").get(0));
        assertFalse(file.exists());
        assertTrue(VideoCapture.isReady());
        assertFalse(SurfaceEncoder.inputSurface.isValid());
    }
}
