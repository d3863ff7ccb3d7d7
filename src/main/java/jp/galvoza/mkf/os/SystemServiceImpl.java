/*
 * Carries out system-level actions for a single Activity that it holds weakly: opening app
 * settings, URLs and an in-app web page, showing alert and quit dialogs, building and sending a
 * share Intent, and writing a pixel array to a PNG file. UI work is posted with runOnUiThread, so
 * callers need not be on the main thread. Results come back through the host Activity's
 * onActivityResult, which must be passed to onActivityResult here; it routes each result by
 * request code to the web page listener or share listener stored by the call that started the
 * activity. Sharing needs snsIntentPrepare, then snsIntentAppendItem calls, then snsIntentPost.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import jp.galvoza.mkf.WebViewActivity;

/**
 * システム制御の実装クラス<br />
 * SystemService経由で呼び出されます<br />
 */
class SystemServiceImpl {

    // delegate
    public interface OnAlertListener {
        // アラートが閉じられた
        public void onAlertClosed(final int tag, final int buttonIndex);
    }

    public interface OnWebViewListener {
        // WebView画面が閉じられた
        public void onWebViewClosed();
    }

    public interface OnSNSDialogListener {
        // SNSダイアログが閉じられた
        public void onSNSDialogClosed(final int requestCode, final boolean resultOk, final String packageName);
    }

    // 定数定義
    private static final int REQUEST_CODE_WEBVIEW = 40000;

    private WeakReference<Activity> mActivity;  // アプリケーションでもつActivity
    /**
     * A single listener slot shared by every alert. showAlert replaces it, and each dismissal
     * reports to whichever listener is stored at that moment.
     */
    private OnAlertListener mAlertListener;     // アラートイベントリスナ
    private OnWebViewListener mWebViewListener; // WebViewイベントリスナ
    private OnSNSDialogListener mSNSDialogListener; // ソーシャルダイアログイベントリスナ
    /**
     * Written by the button handlers and read by the dismiss handler: 1 for the OK button, 0 for
     * the cancel button or any dismissal without a button.
     */
    private int mAlertButtonIndex;              // アラートボタンのインデックス
    /**
     * The share Intent being built. It is null until snsIntentPrepare, and it is kept after
     * snsIntentPost, so another post sends the same content.
     */
    private Intent mIntent;                     // 汎用Intent
    private String mVersionName = "1.0.0";      // ビルドのバージョン
    private int mVersionCode = 1;               // ビルドのナンバー
    /**
     * Authority passed to FileProvider.getUriForFile when image and video files are shared.
     */
    private String mFileProviderAuthority;		// ファイルプロバイダの権限情報

    /**
     * These texts are read when the dialog is built, so setQuitConfirmDialogMessage affects only
     * dialogs shown after it.
     */
    private String mQuitDialogMessage = "Are you sure you want to exit?";            // 終了確認ダイアログのメッセージ
    private String mQuitDialogYesButtonTitle = "Yes";     // 終了確認ダイアログの確定ボタン表記
    private String mQuitDialogCancelButtonTitle = "No";   // 終了確認ダイアログのキャンセルボタン表記

    /**
     * コンストラクタ
     */
    SystemServiceImpl(@NonNull final Activity activity, String fileProviderAuthority, String versionName, int versionCode) {
        mActivity = new WeakReference<Activity>(activity);
        mFileProviderAuthority = fileProviderAuthority;
        mVersionName = versionName;
        mVersionCode = versionCode;
    }

    /**
     * アプリケーション設定を表示
     * @note android OSのアプリケーション設定ページを開くように遷移する
     */
    public void openApplicationSettings() {
        final Activity activity = mActivity.get();
        // The "package:" URI points the settings screen at this app's own details page.
        String packageUri = "package:" + activity.getPackageName();
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(packageUri));

        // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    /**
     * 終了確認ダイアログの文言を設定
     * @param message ダイアログのメッセージ
     * @param leftButtonTitle キャンセルボタンのタイトル(デフォルト: No)
     * @param rightButtonTitle 終了ボタンのタイトル(デフォルト: Yes)
     */
    public void setQuitConfirmDialogMessage(String message, String leftButtonTitle, String rightButtonTitle) {
         // The left title goes to the negative button, which does nothing, and the right title
         // goes to the positive button, which sends the app to the back.
         mQuitDialogMessage = message;
         mQuitDialogCancelButtonTitle = leftButtonTitle;
         mQuitDialogYesButtonTitle = rightButtonTitle;
    }

    /**
     * 終了確認アラート表示
     */
    public void showQuitConfirmDialog() {
        final Activity activity = mActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(mQuitDialogMessage)
                    .setPositiveButton(mQuitDialogYesButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // moveTaskToBack(true) sends the whole task to the background without
                            // finishing the Activity.
                            activity.moveTaskToBack(true);
                        }
                    })
                    .setNegativeButton(mQuitDialogCancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    })
                    .show();
            }
        });
    }

    /**
     * アラート表示
     * @param tag アラートを識別するタグ
     * @param title アラートのタイトル
     * @param message アラートのメッセージ
     * @param cancelButtonTitle キャンセルボタンのタイトル
     * @param okButtonTitle OKボタンのタイトル
     * @param listener 完了イベントリスナ
     */
    public void showAlert(final int tag, final String title, final String message, final String cancelButtonTitle, final String okButtonTitle, final OnAlertListener listener) {
        // 実行Activity
        final Activity activity = mActivity.get();

        // イベントリスナ
        mAlertListener = listener;

        // UIスレッドで実行
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 実行Activity
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // タイトル/メッセージ
                if (null != title) { builder.setTitle(title); }
                // A null title, message or button text leaves that part out; with both button
                // titles null, the dialog has no buttons and closes only by being dismissed some
                // other way.
                if (null != message) { builder.setMessage(message); }

                // ボタン
                if (null != okButtonTitle) {
                    builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A button handler runs before the dialog dismisses itself, so the
                            // dismiss handler below sees this value.
                            mAlertButtonIndex = 1;
                        }
                    });
                }
                if (null != cancelButtonTitle) {
                    builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mAlertButtonIndex = 0;
                        }
                    });
                }

                // ダイアログ自体が閉じられたときのイベント
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // イベントが無いなら何もしない
                        if (null == mAlertListener) { return; }

                        // 項目タッチイベントを呼び出し
                        mAlertListener.onAlertClosed(tag, mAlertButtonIndex);
                    }
                });

                // Reset before showing, so a dismissal without a button, such as the back key,
                // reports 0 just like the cancel button.
                mAlertButtonIndex = 0;
                builder.show();
            }
        });
    }

    /**
     * ビルドバージョン取得
     * @return アプリのバージョン文字列
     */
    public String getVersionName() { return mVersionName; }

    /**
     * ビルドナンバー取得
     * @return アプリのバージョンコード
     */
    public int getVersionCode() { return mVersionCode; }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than 40000 is treated as a share result, so share request codes
        // must not be 40000.
        if (REQUEST_CODE_WEBVIEW == requestCode) {
            if (null != mWebViewListener) {
                mWebViewListener.onWebViewClosed();
            }
        } else {
            String packageName = null;
            // A package name is reported only for RESULT_OK with data. For example, data that
            // carries only a component gives that component's package, and a cancelled result
            // gives null.
            if (Activity.RESULT_OK == resultCode && null != data) {
                // パッケージ名を優先し、無ければコンポーネントのパッケージ名を使う
                if (null != data.getPackage()) {
                    packageName = data.getPackage();
                } else if (null != data.getComponent()) {
                    packageName = data.getComponent().getPackageName();
                }
            }

            // The listener stays stored after this call, so every later result with a code other
            // than 40000 also reaches it.
            if (null != mSNSDialogListener) {
                mSNSDialogListener.onSNSDialogClosed(requestCode, Activity.RESULT_OK == resultCode, packageName);
            }
        }
    }

    /**
     * URLを開く
     * @param url URL文字列
     * @note openURL("mailto:xxx.xxx@xxx.com")
     * @note url: "scheme:[//authority]path[?query][#fragment]" Uri
     * @note scheme: mailto slack itms-apps://
     */
    public void openURL(String url) {
        final Activity activity = mActivity.get();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any URI that Uri.parse accepts is passed through, and the system's Intent resolution
        // picks which app opens it.
        intent.setData(Uri.parse(url));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    /**
     * アプリ内でWebViewを開く
     * @param url URL文字列
     * @param listener WebViewイベントリスナ
     */
    public void openWebView(String url, OnWebViewListener listener) {
        final Activity activity = mActivity.get();
        // Stored here and called from onActivityResult when a result with REQUEST_CODE_WEBVIEW
        // arrives.
        mWebViewListener = listener;
        final Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, REQUEST_CODE_WEBVIEW);
            }
        });
    }

    // SNS投稿用Intent実行準備
    public void snsIntentPrepare() {
        // Replaces any earlier Intent, which drops items appended before.
        mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
    }

    /**
     * SNSIntentのデータ追加
     * @param type データの種類
     * @param data データの場所
     * @return true: 追加成功, false: 追加失敗
     */
    public boolean snsIntentAppendItem(final int type, final String data) {
        // Without an earlier snsIntentPrepare, nothing is appended and false is returned.
        if (null == mIntent) { return false; }

        boolean result = false;

        switch (type) {
        case SystemService.ITEM_TYPE_TEXT:
            // テキスト
            result = appendText(data);
            break;

        case SystemService.ITEM_TYPE_IMAGE:
            // 画像
            result = appendImage(data);
            break;

        case SystemService.ITEM_TYPE_VIDEO:
            // 動画
            result = appendVideo(data);
            break;
        }
        return result;
    }

    /**
     * SNSInteneを開く
     * @param requestCode リクエストcode
     * @param listener ソーシャルダイアログイベントコールバック
     * @return  true: 表示可, false: システムが対応していないので開くことが出来ない
     */
    public boolean snsIntentPost(int requestCode, OnSNSDialogListener listener) {
        if (null == mIntent) { return false; }

        // 実行Activity
        Activity activity = mActivity.get();
        // The listener is stored only after both checks pass, so a false return here leaves the
        // previous listener in place.
        if (null == activity) { return false; }

        // コールバック
        mSNSDialogListener = listener;

        // Intent実行
        try {
            // ActivityNotFoundException means no installed app handles the Intent; the listener
            // set just above stays stored even then.
            activity.startActivityForResult(mIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    ////////////////////////////////////
    // private method
    ////////////////////////////////////
    // TEXT
    private boolean appendText(final String data) {
        // Always succeeds; the text replaces any earlier EXTRA_TEXT.
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_TEXT, data);
        return true;
    }

    // IMAGE
    private boolean appendImage(final String data) {
        // 実行Activity
        Activity activity = mActivity.get();
        if (null == activity) { return false; }

        // ファイルクラスを生成
        File file = new File(data);

        // FileProviderインスタンス呼び出し
        Uri uri = FileProvider.getUriForFile(activity, mFileProviderAuthority, file);

        // Intentにデータを付加
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
        // getUriForFile above throws IllegalArgumentException for a path outside the provider's
        // configured paths.
        mIntent.setType("image/*");
        mIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return true;
    }

    // VIDEO
    private boolean appendVideo(final String data) {
        // 実行Activity
        Activity activity = mActivity.get();
        if (null == activity) { return false; }

        // ファイルクラスを生成
        File file = new File(data);

        // FileProviderインスタンス呼び出し
        Uri uri = FileProvider.getUriForFile(activity, mFileProviderAuthority, file);

        // Intentにデータを付加
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mIntent.setType("video/*");
        mIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return true;
    }


    /**
     * テンポラリイメージを保存
     * @param width イメージの幅
     * @param height イメージの高さ
     * @param array イメージデータ
     * @return ファイルパス
     */
    public String saveTemporaryImage(int width, int height, int [] array) {
        // Bitmap作成
        String savePath = "";
        // The pixel array is turned into a Bitmap before any file work, so the Bitmap exists even
        // when saving fails, and the finally block recycles it.
        Bitmap bitmap = createBitmap(array, width, height, Bitmap.Config.ARGB_8888);

        // 保存先ファイル
        Activity activity = mActivity.get();
        File tmpDir = new File(activity.getFilesDir(), "tmp");
        tmpDir.mkdirs();
        // The path is fixed, so each call overwrites the previous image, and every path returned
        // earlier points to the newest one.
        savePath = tmpDir.getPath() + "/image.png";
        File saveFile = new File(savePath);
        // Deleting first means a failed write leaves no earlier image behind at this path.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        // PNG形式で保存
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(savePath));

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string, not null, signals failure from this method; null comes only from
            // SystemService when it has not been initialised.
            savePath = "";
        } finally {
            if (null != bitmap) { bitmap.recycle(); }
            try {
                // os is still null if the FileOutputStream could not be opened; the exception this
                // causes is swallowed here, like any other close failure.
                os.close();
            } catch (Exception e) {}
        }

        return savePath;
    }

    /**
     * Bitmap作成
     * @param array Arraayデータ
     * @param width イメージの幅
     * @param height イメージの高さ
     * @param config Bitmapの形式
     * @return Bitmapのインスタンス
     */
    private static Bitmap createBitmap(int[] array, int width, int height, Bitmap.Config config) {
        // RGBとBGRを入れ替えるフィルター
        float[] bgr2rgb = {
                0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); // ビットマップフィルタリングON
        // Each matrix row builds one output channel from (R, G, B, A, 1): the first row takes
        // input blue and the third takes input red. So ARGB 0xFF112233 is drawn as 0xFF332211,
        // with green and alpha passed through.
        ColorMatrix cMatrix = new ColorMatrix(bgr2rgb);
        ColorMatrixColorFilter cfilter = new ColorMatrixColorFilter(cMatrix);
        paint.setColorFilter(cfilter);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        // Reads width*height ints from array with a row stride of width, so the array must hold at
        // least that many. Passing hasAlpha false makes every pixel opaque, whatever its top byte
        // holds.
        canvas.drawBitmap(array, 0, width, 0, 0, width, height, false, paint);
        return bitmap;
    }
}
