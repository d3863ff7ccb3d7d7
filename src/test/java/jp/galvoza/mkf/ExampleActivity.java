/*
 * Hosts the game's native-side facades. onCreate initializes them, pause and resume are forwarded,
 * permission and activity results are offered to one facade and then to the next, and onDestroy
 * terminates them in the reverse of their setup order. The nested receiver posts the notifications
 * that LocalNotification schedules.
 */
package jp.galvoza.mkf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.galvoza.mkf.hw.Camera;
import jp.galvoza.mkf.mov.MoviePlayer;
import jp.galvoza.mkf.mov.VideoCapture;
import jp.galvoza.mkf.os.LocalNotification;
import jp.galvoza.mkf.os.PhotoLibrary;
import jp.galvoza.mkf.os.SystemService;
import jp.galvoza.mkf.os.iab.BillingService;

/**
 * The README's example: a game's host Activity. It initializes the facades, forwards its
 * lifecycle and results to them, and terminates them. The game initializes BillingService itself
 * with its own Play public key.
 */
public class ExampleActivity extends Activity {

    /** Posts the notification that LocalNotification scheduled. */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text comes from the message extra of the scheduled intent; the icon is a
            // platform drawable.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentText(intent.getStringExtra(LocalNotification.INTENT_MESSAGE_KEY))
                    .build();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The identifier extra becomes the notification ID, defaulting to 0, so a new
            // notification with the same ID replaces the old one.
            nm.notify(intent.getIntExtra(LocalNotification.INTENT_IDENTIFIER_KEY, 0), notification);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Camera.initialize(this);
        VideoCapture.initialize(this);
        PhotoLibrary.initialize(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Version name and code come from the app's own PackageInfo.
            SystemService.initialize(this, "jp.galvoza.mkf.fileprovider", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the running app's own package is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        LocalNotification.initialize(this, NotificationReceiver.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Camera.onPause();
        MoviePlayer.onPause();
        PhotoLibrary.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera.onResume();
        MoviePlayer.onResume();
        PhotoLibrary.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PhotoLibrary is asked only when Camera returns false for the result.
        if (!Camera.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            PhotoLibrary.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingService returns false for request codes other than its purchase code, and only
        // then does SystemService get the result.
        if (!BillingService.onActivityResult(requestCode, resultCode, data)) {
            SystemService.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        BillingService.terminate();
        LocalNotification.terminate();
        SystemService.terminate();
        PhotoLibrary.terminate();
        VideoCapture.terminate();
        MoviePlayer.close();
        Camera.terminate();
        // super.onDestroy runs last, after every facade has been torn down.
        super.onDestroy();
    }
}
