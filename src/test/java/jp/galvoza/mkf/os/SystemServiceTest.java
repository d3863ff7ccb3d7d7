/*
 * Checks SystemService's dialogs, intents, web view, sharing and temporary image against
 * Robolectric shadows and the native callbacks recorded in NativeCalls. Most checks first idle the
 * main looper, so that any work SystemService posted to it has run. Activity results are then fed
 * back by hand through the shadow activity.
 */
package jp.galvoza.mkf.os;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jp.galvoza.mkf.ExampleActivity;
import jp.galvoza.mkf.WebViewActivity;
import nativeside.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode gives Bitmap real pixel storage and real PNG encoding, which the
 * temporary-image round trip needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemServiceTest {
    private ExampleActivity activity;

    @Before
    public void setUp() {
        NativeCalls.CALLS.clear();
        // The version name is set on the package info before the activity is built, and
        // getVersionName must return it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("jp.galvoza.mkf").versionName = "2.3.1";
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /**
     * Idles the main looper first, so that a dialog posted to it has been shown before the latest
     * one is taken.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertReportsItsTagAndTheButton() {
        SystemService.showAlert(7, "Title", "Message", "Cancel", "OK");
        AlertDialog dialog = latestDialog();
        // Pressing the positive button reports 1 for alert 7; alert 8, which has no title, is
        // dismissed without a button and reports 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SystemService.showAlert(8, null, "Message", "Cancel", "OK");
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{7, 1}, NativeCalls.of("nativeAlertClosed").get(0));
        assertArrayEquals(new Object[]{8, 0}, NativeCalls.of("nativeAlertClosed").get(1));
    }

    @Test
    public void quitDialogMovesTheTaskBack() {
        SystemService.setQuitConfirmDialogMessage("Quit?", "Stay", "Leave");
        SystemService.showQuitConfirmDialog();
        AlertDialog dialog = latestDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage());
        assertEquals("Leave", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void urlAndSettingsStartTheirIntents() {
        // Any URI goes out as ACTION_VIEW with the URI as its data, so a mailto link goes to
        // whatever app views it.
        SystemService.openURL("mailto:someone@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("mailto:someone@example.com"), view.getData());
        SystemService.openApplicationSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Settings open on the app's own details page, addressed by a package: URI built from its
        // package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:jp.galvoza.mkf"), settings.getData());
    }

    @Test
    public void webViewLoadsTheUrlAndReportsItsClosing() {
        SystemService.openWebView("https://example.com/news");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the web activity is built here from
        // the captured intent.
        Activity web = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        // The WebView is found as the first child of the content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // The result is delivered by hand; a canceled result is enough to report the closing once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, NativeCalls.of("nativeWebViewClosed").size());
    }

    @Test
    public void sharingSendsTextAndImageAndReportsTheResult() {
        // Appending fails until snsIntentPrepare has been called.
        assertFalse(SystemService.snsIntentAppendItem(SystemService.ITEM_TYPE_TEXT, "before prepare"));
        String image = SystemService.saveTemporaryImage(1, 1, new int[]{0xFF000000});
        SystemService.snsIntentPrepare();
        assertTrue(SystemService.snsIntentAppendItem(SystemService.ITEM_TYPE_TEXT, "High score!"));
        assertTrue(SystemService.snsIntentAppendItem(SystemService.ITEM_TYPE_IMAGE, image));
        // An unknown item type, here 9, is rejected.
        assertFalse(SystemService.snsIntentAppendItem(9, image));
        // The argument becomes the request code of the share activity and comes back as the first
        // value of nativeSocialDialogClosed.
        assertTrue(SystemService.snsIntentPost(5));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("High score!", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image path is turned into a content URI through the app's file provider, under
        // files/tmp.
        assertEquals("content://jp.galvoza.mkf.fileprovider/files/tmp/image.png", uri.toString());
        // An OK result whose intent names a package reports success together with that package.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setPackage("com.example.sns"));
        assertArrayEquals(new Object[]{5, true, "com.example.sns"}, NativeCalls.of("nativeSocialDialogClosed").get(0));
        // no app on the device takes it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(SystemService.snsIntentPost(6));
    }

    @Test
    public void versionAndTemporaryImageWithRedAndBlueSwapped() throws Exception {
        assertEquals("2.3.1", SystemService.getVersionName());
        // Red then blue go in and come back as blue then red: saveTemporaryImage swaps the red and
        // blue channels, so 0xFFFF0000 is read back as 0xFF0000FF.
        String path = SystemService.saveTemporaryImage(2, 1, new int[]{0xFFFF0000, 0xFF0000FF});
        assertTrue(path.endsWith("/files/tmp/image.png"));
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int[] pixels = new int[2];
        png.getPixels(pixels, 0, 2, 0, 0, 2, 1);
        assertEquals(Arrays.toString(new int[]{0xFF0000FF, 0xFFFF0000}), Arrays.toString(pixels));
    }
}
