/*
 * Tracks whether a set of Android runtime permissions can be used by one Activity, and asks the
 * user for them. The constructor works out a starting status. requestAccess opens the system
 * prompt, and the host Activity must pass its permission result to onRequestPermissionsResult,
 * which sets the status and hands it once to the pending listener. The host must also pass on
 * onPause and onResume so the status is read again after the app returns to the foreground.
 * Subclasses supply checkHardwareRestricted, and whenever it returns false, every status
 * calculation ends as RESTRICTED.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

/**
 * OSの権限を管理する抽象クラス<br />
 */
public abstract class SystemPermission {

    /**
     * 権限許可状態
     */
    public static final int AUTHORIZATION_STATUS_NOT_DETERMINED = 0;        // 権限がないがダイアログの表示は可能
    public static final int AUTHORIZATION_STATUS_RESTRICTED = 1;            // ユーザーがこのアプリに対して持つことができない権限
    public static final int AUTHORIZATION_STATUS_DENIED = 2;                // ユーザーが権限を明示的に拒否
    public static final int AUTHORIZATION_STATUS_AUTHORIZED = 3;            // ユーザーが権限を許可

    /**
     * Must be unique among the host's permission requests, because onRequestPermissionsResult
     * ignores results that carry any other code.
     */
    private final int mRequestCode;                       // リクエストコード
    private String[] mRequiredPermissions;                          // 必要となる権限
    private int mAuthorizationStatus;                               // 許可されている状態
    /**
     * Held weakly so this object does not keep a finished Activity alive; each use reads it again
     * and may get null.
     */
    private WeakReference<Activity> mActivity;                      // Activity(WeakReference)
    /**
     * Non-null only while a request is pending, and it also acts as the guard that blocks a second
     * request at the same time.
     */
    private OnRequestAccessResultListener mOnRequestAccessResultListener;    // アクセス要求結果コールバックリスナー
    private boolean mUpdateAuthorizationStatusOnResume = false;

    /**
     * コンストラクタ
     * @param activity Activityインスタンス
     * @param requiredPermission 必要となる権限
     * @param requestCode リクエストコード
     */
    public SystemPermission(@NonNull final Activity activity, @NonNull final String[] requiredPermission, final int requestCode) {
        mActivity = new WeakReference<>(activity);
        mRequiredPermissions = requiredPermission;
        mRequestCode = requestCode;
        mAuthorizationStatus = AUTHORIZATION_STATUS_NOT_DETERMINED;

        // Calls the subclass's checkHardwareRestricted before the subclass constructor body runs,
        // so that method must not rely on fields the subclass sets in its own constructor.
        checkAuthorizationStatus();
    }

    /**
     * Return false to force RESTRICTED no matter what the user granted; true leaves the status
     * based on permissions unchanged.
     */
    protected abstract boolean checkHardwareRestricted();

    ///////////////////////////////////////
    // getter
    ///////////////////////////////////////
    /**
     * Activityのgetter
     * @return Activityインスタンス
     */
    public Activity getActivity() {
        if (null == mActivity) { return null; }
        return mActivity.get();
    }

    /**
     * 権限有効状態判定
     * @return true: 有効, false: 無効
     */
    public boolean isAuthorized() { return AUTHORIZATION_STATUS_AUTHORIZED == mAuthorizationStatus; }

    /**
     * 権限許可状態取得
     * @return 許可されている状態。SystemPermission.AUTHORIZATION_STATUS_XXXXXX参照
     */
    public int getAuthorizationStatus() { return mAuthorizationStatus; }

    /**
     * アクセス権確認及び要求
     * @param listener アクセス要求結果通知コールバック
     */
    public void requestAccess(OnRequestAccessResultListener listener) {
        if (true == isAuthorized()) { return; }     // 現在の状況確認
        // A second call while a request is pending returns without replacing the first listener or
        // prompting again.
        if (null != mOnRequestAccessResultListener) { return; }     // 既にリクエスト発行が行われている
        mOnRequestAccessResultListener = listener;
        if (null != mActivity.get()) {
            ActivityCompat.requestPermissions(mActivity.get(), mRequiredPermissions, mRequestCode);
        }
    }

    /**
     * Activityのライフイベント毎に実行
     * @note 呼び出し側のライフサイクルイベント通知
     */
    public void onPause() {
        mUpdateAuthorizationStatusOnResume = true;
    }

    public void onResume() {
        // Only a resume that follows an onPause triggers the refresh, so the first onResume after
        // construction keeps the constructor's status.
        if (mUpdateAuthorizationStatusOnResume) {
            mUpdateAuthorizationStatusOnResume = false;
            updateAuthorizationStatus();
        }
    }


    ///////////////////////////////////////
    // Callback
    ///////////////////////////////////////
    // requestPermissionsの返答
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Returning false lets the host pass the result on to other handlers that own different
        // request codes.
        if (requestCode != mRequestCode) { return false; }

        boolean isPermanentlyDenied = false;
        // Every grant result must be granted. An empty array, such as from a cancelled request,
        // counts as denied.
        int grantedCount = 0;
        for (int grantResult : grantResults) {
            if (PackageManager.PERMISSION_GRANTED == grantResult) { grantedCount++; }
        }
        // With grantResults {GRANTED, DENIED}, grantedCount is 1 of 2, which gives DENIED.
        if (0 < grantResults.length && grantResults.length == grantedCount) {
            mAuthorizationStatus = AUTHORIZATION_STATUS_AUTHORIZED;
        } else {
            mAuthorizationStatus = AUTHORIZATION_STATUS_DENIED;

            Activity activity = mActivity.get();
            // Only the first required permission is checked. After a denial, a false rationale
            // answer is taken to mean the user blocked further prompts, and this is passed as the
            // listener's second argument.
            if (null != activity && !ActivityCompat.shouldShowRequestPermissionRationale(activity, mRequiredPermissions[0])) {
                isPermanentlyDenied = true;
            }
        }

        // Hardwareの拒否設定
        if (!checkHardwareRestricted()) {
            // Applied after the grant check, so it overrides even AUTHORIZED.
            mAuthorizationStatus = AUTHORIZATION_STATUS_RESTRICTED;
        }

        // The listener is cleared before it is called, so a callback that calls requestAccess
        // again can start a new request.
        OnRequestAccessResultListener listener = mOnRequestAccessResultListener;
        mOnRequestAccessResultListener = null;
        if (listener != null) {
            listener.onRequestAccessResult(mAuthorizationStatus, isPermanentlyDenied);
        }
        return true;
    }


    ///////////////////////////////////////
    // private
    ///////////////////////////////////////
    // 必要な権限の許可を取得している
    private boolean isRequiredPermissionsGranted() {
        // Activityが見つからないので不明
        Activity activity = mActivity.get();
        if (null == activity) { return false; }

        // パーミッションの確認
        int allowPermissionCount = 0;
        for (String permission : mRequiredPermissions) {
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, permission)) {
                allowPermissionCount++;
            }
        }

        // True only when every listed permission is granted; for example, two of three granted
        // gives 2 != 3, so false.
        return mRequiredPermissions.length == allowPermissionCount;
    }

    // 許可状態取得
    private void checkAuthorizationStatus() {
        // Required Permission判定
        int authorizationStatus = AUTHORIZATION_STATUS_NOT_DETERMINED;
        // Unlike updateAuthorizationStatus, a missing Activity here gives RESTRICTED, and a
        // permission that is not granted and has no rationale stays NOT_DETERMINED rather than
        // DENIED.
        if (isRequiredPermissionsGranted()) {
            authorizationStatus = AUTHORIZATION_STATUS_AUTHORIZED;
        } else {
            Activity activity = mActivity.get();
            if (null == activity) {
                authorizationStatus = AUTHORIZATION_STATUS_RESTRICTED;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, mRequiredPermissions[0])) {
                // 明示的に拒否されている
                authorizationStatus = AUTHORIZATION_STATUS_DENIED;
            }
        }

        // Hardwareの拒否設定
        if (!checkHardwareRestricted()) {
            authorizationStatus = AUTHORIZATION_STATUS_RESTRICTED;
        }

        // 限定判定
        mAuthorizationStatus = authorizationStatus;
    }

    // 許可状態の更新
    private void updateAuthorizationStatus() {
        // Required Permission判定
        if (true == this.isRequiredPermissionsGranted()) {
            mAuthorizationStatus = AUTHORIZATION_STATUS_AUTHORIZED;
        } else {
            // Any missing grant becomes DENIED here; NOT_DETERMINED comes only from
            // checkAuthorizationStatus at construction.
            mAuthorizationStatus = AUTHORIZATION_STATUS_DENIED;
        }

        // Hardwareの拒否設定
        if (!checkHardwareRestricted()) {
            mAuthorizationStatus = AUTHORIZATION_STATUS_RESTRICTED;
        }
    }


    ///////////////////////////////////////
    // delegate
    ///////////////////////////////////////
    public interface OnRequestAccessResultListener {
        // アクセス要求結果通知(ユーザの回答結果)
        void onRequestAccessResult(final int authorizationStatus, final boolean noRequest);      // ユーザの回答結果を返す
    }
}
