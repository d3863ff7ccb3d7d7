package jp.galvoza.mkf.os;

import android.app.Activity;
import android.content.Intent;

/**
 * システム制御用クラス<br />
 */
public class SystemService {

    /**
     * Item type codes for snsIntentAppendItem. Any other value appends nothing and returns false.
     */
    public static final int ITEM_TYPE_TEXT = 0;
    public static final int ITEM_TYPE_IMAGE = 1;
    public static final int ITEM_TYPE_VIDEO = 2;
    /**
     * Null before initialize() and after terminate(). Every method below then does nothing or
     * returns a default.
     */
    private static SystemServiceImpl mSystemService;

    // Jni側から呼び出すstatic native method(サービスコールバック)
    private static native void nativeAlertClosed(final int tag, final int buttonIndex);
    private static native void nativeSocialDialogClosed(final int requestCode, final boolean resultOk, final String packageName);
    private static native void nativeWebViewClosed();

    /**
     * 初期化
     */
    public static void initialize(Activity activity, String fileProviderAuthority, String versionName, int versionCode) {
        // Calling this again replaces the instance. Settings made earlier, such as the quit dialog
        // texts, go back to their defaults.
        mSystemService = new SystemServiceImpl(activity, fileProviderAuthority, versionName, versionCode);
    }

    /**
     * サービス破棄
     */
    public static void terminate() {
        mSystemService = null;
    }

    /**
     * アプリケーション設定を表示
     * @see <li>SystemServiceImpl.openApplicationSettings()を参照</li>
     */
    public static void openApplicationSettings() {
        if (null == mSystemService) { return; }
        mSystemService.openApplicationSettings();
    }

    /**
     * 終了確認ダイアログ設定
     * @param message ダイアログのメッセージ
     * @param leftButtonTitle キャンセルボタンのタイトル(デフォルト: No)
     * @param rightButtonTitle 終了ボタンのタイトル(デフォルト: Yes)
     * @see <li>SystemServiceImpl.setQuitConfirmDialogMessage()を参照</li>
     */
    public static void setQuitConfirmDialogMessage(String message, String leftButtonTitle, String rightButtonTitle) {
        if (null == mSystemService) { return; }
        mSystemService.setQuitConfirmDialogMessage(message, leftButtonTitle, rightButtonTitle);
    }

    /**
     * 終了確認アラート表示
     * @see <li>SystemServiceImpl.showQuitConfirmDialog()を参照</li>
     */
    public static void showQuitConfirmDialog() {
        if (null == mSystemService) { return; }
        mSystemService.showQuitConfirmDialog();
    }

    /**
     * アラート表示
     * @param tag アラートを識別するタグ
     * @param title アラートのタイトル
     * @param message アラートのメッセージ
     * @param cancelButtonTitle キャンセルボタンのタイトル
     * @param otherButtonTitle その他のボタンタイトル
     * @see <li>SystemServiceImpl.showAlert()を参照</li>
     */
    public static void showAlert(final int tag, String title, String message, String cancelButtonTitle, String otherButtonTitle) {
        if (null == mSystemService) { return; }
        // The tag passed to the native side is the one given here, so native code can tell alerts
        // apart.
        mSystemService.showAlert(tag, title, message, cancelButtonTitle, otherButtonTitle,
            new SystemServiceImpl.OnAlertListener() {
                @Override
                public void onAlertClosed(final int tag, final int buttonIndex) {
                    // サービスコールバック
                    nativeAlertClosed(tag, buttonIndex);
                }
            }
        );
    }

    /**
     * URLを開く
     * @param url URL文字列
     * @see <li>SystemServiceImpl.openURL()を参照</li>
     */
    public static void openURL(String url) {
        if (null == mSystemService) { return; }
        mSystemService.openURL(url);
    }

    /**
     * WebViewを開く
     * @param url URL文字列
     * @see <li>SystemServiceImpl.openWebView()を参照</li>
     */
    public static void openWebView(String url) {
        if (null == mSystemService) { return; }
        mSystemService.openWebView(url, new SystemServiceImpl.OnWebViewListener() {
            @Override
            public void onWebViewClosed() {
                // サービスコールバック
                nativeWebViewClosed();
            }
        });
    }

    // SNS投稿用Intent実行準備
    /**
     * SNSInten準備
     * @see <li>SystemServiceImpl.snsIntentPrepare()を参照</li>
     */
    public static void snsIntentPrepare() {
        if (null == mSystemService) { return; }
        mSystemService.snsIntentPrepare();
    }

    /**
     * SNSIntentのデータ追加
     * @param type データの種類
     * @param data データの場所
     * @see <li>SystemServiceImpl.snsIntentAppendItem()を参照</li>
     */
    public static boolean snsIntentAppendItem(final int type, final String data) {
        if (null == mSystemService) { return false; }
        return mSystemService.snsIntentAppendItem(type, data);
    }

    /**
     * SNSInteneを開く
     * @param requestCode リクエストcode
     * @return  true: 表示可, false: システムが対応していないので開くことが出来ない
     * @see <li>SystemServiceImpl.snsIntentPost()を参照</li>
     */
    public static boolean snsIntentPost(int requestCode) {
        if (null == mSystemService) { return false; }
        // The native side receives the same requestCode given here, with resultOk and the
        // receiving package name. The name may be null.
        return mSystemService.snsIntentPost(requestCode, new SystemServiceImpl.OnSNSDialogListener() {
            @Override
            public void onSNSDialogClosed(final int requestCode, final boolean resultOk, final String packageName) {
                // サービスコールバック
                nativeSocialDialogClosed(requestCode, resultOk, packageName);
            }
        });
    }

    /**
     * ビルドバージョン取得
     * @return アプリのバージョン文字列
     */
    public static String getVersionName() {
        // This default matches the field default in SystemServiceImpl, so the values are the same
        // before and after initialize().
        if (null == mSystemService) { return "1.0.0"; }
        return mSystemService.getVersionName();
    }

    /**
     * ビルドナンバー取得
     * @return アプリのバージョンコード
     */
    public static int getVersionCode() {
        if (null == mSystemService) { return 1; }
        return mSystemService.getVersionCode();
    }

    /**
     * テンポラリイメージを保存
     * @param width イメージの幅
     * @param height イメージの高さ
     * @param memory イメージデータ
     * @return ファイルパス  本メソッドは内部ストレージを使用しています<br />
     *                       (files/tmp/image.png)、PNG形式で出力しています。
     */
    public static String saveTemporaryImage(int width, int height, int [] memory) {
        // Returns null only when not initialized. A failed write returns "" instead.
        if (null == mSystemService) { return null; }
        return mSystemService.saveTemporaryImage(width, height, memory);
    }

    /**
     * onActivityResultをハンドリング
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data Intent(データ)
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be forwarded from the host Activity. Both the WebView close callback and the SNS
        // result callback are driven from here.
        if (null == mSystemService) { return; }
        mSystemService.onActivityResult(requestCode, resultCode, data);
    }
}
