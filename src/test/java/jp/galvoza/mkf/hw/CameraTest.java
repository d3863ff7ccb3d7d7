/*
 * Drives the Camera facade through ExampleActivity under Robolectric, with one back-facing camera
 * registered, and checks the calls recorded by NativeCalls. The tests cover permission answers,
 * the missing camera feature, opening, the preview across pause and resume, torch and flash modes,
 * photo capture from a prepared JPEG, and QR detection from a synthetic NV21 frame.
 */
package jp.galvoza.mkf.hw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import device.PictureCamera;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import jp.galvoza.mkf.ExampleActivity;
import nativeside.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;

    @Before
    public void setUp() {
        // Calls recorded by earlier tests are cleared, so each test sees only its own.
        NativeCalls.CALLS.clear();
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        // Camera 0, facing back, is the only camera, so any LENS_FRONT request finds none.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        feature(true);
        // setup runs the activity through onCreate and onResume, so the facades are initialized as
        // they are in the app.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
    }

    private void feature(boolean has) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, has);
    }

    /**
     * Requests access, returns the grant through the activity using the request code of the
     * permission request, and yields the arguments of the first nativeRequestAccessResult call.
     */
    private Object[] answer(int grant) {
        Camera.requestAccess();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.CAMERA}, new int[] {grant});
        return NativeCalls.of("nativeRequestAccessResult").get(0);
    }

    // The camera's parameters, kept by the device across opens.
    private Parameters params() {
        // The Parameters are read after release; tests change them before Camera.open and read
        // them back afterwards.
        android.hardware.Camera c = android.hardware.Camera.open(0);
        c.release();
        return c.getParameters();
    }

    @Test
    public void grantedPermission() {
        assertArrayEquals(new Object[] {3, false}, answer(PackageManager.PERMISSION_GRANTED));
        assertTrue(Camera.isAuthorized());
    }

    @Test
    public void deniedPermission() {
        assertEquals(2, answer(PackageManager.PERMISSION_DENIED)[0]);
        assertFalse(Camera.isAuthorized());
    }

    @Test
    public void noCameraFeatureIsRestricted() {
        // initialize runs again after the feature is removed, so the facade sees the change.
        feature(false);
        Camera.initialize(activity);
        assertEquals(1, Camera.getAuthorizationStatus());
    }

    @Test
    public void preview() {
        // 300x200 is not offered; getDimensions below reports the nearest listed size, 320x240.
        assertTrue(Camera.open(300, 200, Camera.LENS_BACK, Camera.MODE_DEFAULT));
        // isReady is false while a camera is open and becomes true again after close.
        assertFalse(Camera.isReady());
        int[] size = new int[2];
        Camera.getDimensions(size);
        assertArrayEquals(new int[] {320, 240}, size);
        Camera.start();
        assertTrue(Camera.isRunning());
        assertTrue(shadowOf(PictureCamera.opened).isPreviewing());
        Camera.prepareToDraw(0, new float[16]);
        Camera.stop();
        assertFalse(Camera.isRunning());
        Camera.start();
        // Pausing the activity stops the shadow preview, and resuming while running leaves Camera
        // running.
        controller.pause();
        assertFalse(shadowOf(PictureCamera.opened).isPreviewing());
        controller.resume();
        assertTrue(Camera.isRunning());
        Camera.close();
        assertTrue(Camera.isReady());
        assertTrue(shadowOf(PictureCamera.opened).isReleased());
    }

    @Test
    public void missingLensFailsToOpen() {
        // With only a back camera, the front request fails; close afterwards still leaves the
        // facade ready.
        assertFalse(Camera.open(640, 480, Camera.LENS_FRONT, Camera.MODE_DEFAULT));
        assertFalse(Camera.isReady());
        Camera.close();
        assertTrue(Camera.isReady());
    }

    @Test
    public void torchAndFlash() {
        Parameters p = params();
        // The same Parameters object is read back below, so its flash mode shows what the facade
        // set.
        shadowOf(p).setSupportedFlashModes("off", "on", "auto", "torch");
        Camera.open(640, 480, Camera.LENS_BACK, Camera.MODE_DEFAULT);
        assertTrue(Camera.hasTorch());
        Camera.setTorchActive(true);
        assertEquals("torch", p.getFlashMode());
        assertTrue(Camera.isTorchActive());
        // Setting flash to on replaces torch, so isTorchActive turns false.
        Camera.setFlashMode(Camera.FLASH_ON);
        assertEquals("on", p.getFlashMode());
        assertEquals(Camera.FLASH_ON, Camera.getFlashMode());
        assertFalse(Camera.isTorchActive());
    }

    @Test
    public void noTorchWhenNotListed() {
        Parameters p = params();
        // With neither torch nor on listed, both requests are ignored and the current mode, auto,
        // is kept.
        shadowOf(p).setSupportedFlashModes("off", "auto");
        Camera.open(640, 480, Camera.LENS_BACK, Camera.MODE_DEFAULT);
        assertFalse(Camera.hasTorch());
        Camera.setTorchActive(true);
        Camera.setFlashMode(Camera.FLASH_ON);
        assertFalse(Camera.isTorchActive());
        assertEquals(Camera.FLASH_AUTO, Camera.getFlashMode());
    }

    @Test
    public void photo() {
        // White 16x8 image whose left 8x8 half is set to transparent black. JPEG drops alpha, so
        // px[0] reads as black and px[15], on the right half, reads as white.
        Bitmap b = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixels(new int[64], 0, 8, 0, 0, 8, 8);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        PictureCamera.jpeg = jpeg.toByteArray();
        Camera.open(640, 480, Camera.LENS_BACK, Camera.MODE_DEFAULT);
        Camera.start();
        Camera.capturePhoto();
        Object[] call = NativeCalls.of("nativeCapturePhoto").get(0);
        int[] px = (int[]) call[2];
        // 16 times 8 gives 128 pixels.
        assertEquals(Arrays.asList(16, 8, 128), Arrays.asList(call[0], call[1], px.length));
        assertEquals(Color.BLACK, px[0]);
        assertEquals(Color.WHITE, px[15]);
        // The preview is running again after the capture because Camera.start had set it running.
        assertTrue(shadowOf(PictureCamera.opened).isPreviewing());
    }

    @Test
    public void undecodablePhoto() {
        // Three bytes that are not a JPEG make decoding fail, which is reported as 0, 0 and null.
        PictureCamera.jpeg = new byte[] {1, 2, 3};
        Camera.open(640, 480, Camera.LENS_BACK, Camera.MODE_DEFAULT);
        Camera.capturePhoto();
        assertArrayEquals(new Object[] {0, 0, null}, NativeCalls.of("nativeCapturePhoto").get(0));
    }

    @Test
    public void qrCodes() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("mkf", BarcodeFormat.QR_CODE, 320, 240);
        // An NV21 frame takes width*height*3/2 bytes, 115200 here. The chroma half stays 128,
        // while each Y byte becomes 0 for a set module and 255 otherwise.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // i%320 is the column and i/320 the row of the Y byte.
        for (int i = 0; i < 320 * 240; i++) frame[i] = (byte) (m.get(i % 320, i / 320) ? 0 : 255);
        Camera.open(320, 240, Camera.LENS_BACK, Camera.MODE_QR_CODE);
        // An all-zero frame holds no code, so no detection call is made.
        shadowOf(PictureCamera.opened).invokePreviewCallback(new byte[frame.length]);
        assertTrue(NativeCalls.of("nativeDetectBarcodeItem").isEmpty());
        shadowOf(PictureCamera.opened).invokePreviewCallback(frame);
        List<Object[]> calls = NativeCalls.of("nativeDetectBarcodeItem");
        assertEquals("mkf", ((Camera.DetectBarcodeItem[]) calls.get(0)[0])[0].getValue());
        // Once out of QR mode the same frame is ignored, so the call count stays at 1.
        Camera.changeMode(Camera.MODE_DEFAULT);
        shadowOf(PictureCamera.opened).invokePreviewCallback(frame);
        assertEquals(1, NativeCalls.of("nativeDetectBarcodeItem").size());
    }
}
