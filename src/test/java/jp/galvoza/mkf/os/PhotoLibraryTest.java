/*
 * Exercises PhotoLibrary's access request and its storing, fetching and reading of images in the
 * DCIM folder of Robolectric's external storage. answerPermissions walks the runtime permission
 * flow under request code 30000. awaitNative polls for native callbacks that arrive later than the
 * call that starts them, and it clears the record each time, so successive awaits see only new
 * calls.
 */
package jp.galvoza.mkf.os;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import jp.galvoza.mkf.ExampleActivity;
import nativeside.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryTest {
    /**
     * Both storage permissions are requested together, and each results array is read index by
     * index in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ExampleActivity activity;

    @Before
    public void setUp() {
        NativeCalls.CALLS.clear();
        // External storage is marked mounted, and png and mp4 are given MIME types so that files
        // with those extensions resolve to a type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    private void answerPermissions(int result) {
        PhotoLibrary.requestAccess();
        assertEquals(30000, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission callback alone does not change what a permission check reports, so a
            // grant is also applied to the shadow application.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        activity.onRequestPermissionsResult(30000, PERMISSIONS, new int[]{result, result});
    }

    private static Object[] awaitNative(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all; each round runs the main looper first so
        // that callbacks posted to it are delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Object[]> calls = NativeCalls.of(name);
            if (!calls.isEmpty()) {
                // Every recorded call is cleared, not only the calls of this name.
                NativeCalls.CALLS.clear();
                return calls.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " was not called");
    }

    @Test
    public void grantedPermissionAuthorizes() {
        assertEquals(SystemPermission.AUTHORIZATION_STATUS_NOT_DETERMINED, PhotoLibrary.getAuthorizationStatus());
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // The second value is false after a grant and true after a denial.
        assertArrayEquals(new Object[]{SystemPermission.AUTHORIZATION_STATUS_AUTHORIZED, false},
                NativeCalls.of("nativeRequestAccessResult").get(0));
        assertTrue(PhotoLibrary.isAuthorized());
    }

    @Test
    public void oneDeniedPermissionDenies() {
        PhotoLibrary.requestAccess();
        // Only the write permission is granted and the read result is denied; a single denial
        // makes the whole status denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        activity.onRequestPermissionsResult(30000, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(SystemPermission.AUTHORIZATION_STATUS_DENIED, PhotoLibrary.getAuthorizationStatus());
    }

    @Test
    public void deniedPermissionRefusesStore() {
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new Object[]{SystemPermission.AUTHORIZATION_STATUS_DENIED, true},
                NativeCalls.of("nativeRequestAccessResult").get(0));
        // Without access, store returns false for any path.
        assertFalse(PhotoLibrary.store("/any.png", "Album"));
    }

    @Test
    public void storeFetchAndReadBack() throws Exception {
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        File shot = new File(activity.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3, 4});
        // store returning true only means the request was taken; whether the copy worked arrives
        // later through nativeStoreResult.
        assertTrue(PhotoLibrary.store(shot.getPath(), "Album"));
        assertArrayEquals(new Object[]{true}, awaitNative("nativeStoreResult"));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String[] stored = dcim.list();
        assertEquals(1, stored.length);
        // The stored name is the album name, then _IMG_, then a group of 8 digits and a group of
        // 6, then the source's extension.
        assertTrue(stored[0], stored[0].matches("Album_IMG_\\d{8}_\\d{6}\\.png"));

        File noExtension = new File(activity.getCacheDir(), "shot");
        Files.write(noExtension.toPath(), new byte[]{1});
        // A source without an extension is still accepted by store, but it reports failure through
        // the callback.
        assertTrue(PhotoLibrary.store(noExtension.getPath(), "Album"));
        assertArrayEquals(new Object[]{false}, awaitNative("nativeStoreResult"));

        // A file from another album in the same folder must be left out of the fetch.
        Files.write(new File(dcim, "Other_IMG_1.png").toPath(), new byte[]{9});
        assertTrue(PhotoLibrary.fetch("Album"));
        PhotoLibrary.Asset[] assets = (PhotoLibrary.Asset[]) awaitNative("nativeFetchResult")[0];
        assertEquals(1, assets.length);
        // An asset is identified by its file name in DCIM.
        assertEquals(stored[0], assets[0].getLocalIdentifier());
        assertTrue(assets[0].isPhoto());

        assertTrue(PhotoLibrary.requestImageDataForAsset(assets[0]));
        ByteBuffer data = (ByteBuffer) awaitNative("nativeRequestImageDataResult")[0];
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3, 4}), data);
        // A request for image data from a movie asset is refused.
        assertFalse(PhotoLibrary.requestImageDataForAsset(new PhotoLibrary.Asset(PhotoLibrary.ASSET_TYPE_MOVIE, "Album_VID_1.mp4")));
    }

    @Test
    public void storePixelsOnAFreshInstall() throws Exception {
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // A 2 × 2 pixel array can be stored directly; every pixel here is -1, with all bits set.
        assertTrue(PhotoLibrary.store(2, 2, new int[]{-1, -1, -1, -1}, "Album"));
        assertArrayEquals(new Object[]{true}, awaitNative("nativeStoreResult"));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(dcim.list()[0].startsWith("Album_IMG_"));
    }
}
