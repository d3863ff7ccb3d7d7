/*
 * Static bridge between native code and PhotoLibraryImpl. initialize creates the single
 * implementation from an activity, and the public methods forward to it, returning false or a
 * restricted status when it is absent. store, fetch and requestImageDataForAsset only start work
 * and report whether it started. The outcome arrives later through the matching native method,
 * reached through an anonymous listener. Lifecycle and permission-result calls are forwarded from
 * the activity so the implementation sees them.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

public class PhotoLibrary {

    /// ネイティブへの返却に PhotoLibrary.Asset.getType で参照するので数値を変えないこと
    public static final int ASSET_TYPE_UNKNOWN = -1;
    public static final int ASSET_TYPE_PHOTO = 0;
    public static final int ASSET_TYPE_MOVIE = 1;

    private static PhotoLibraryImpl mPhotoLibrary = null;

    public static void initialize(Activity activity) {
        mPhotoLibrary = new PhotoLibraryImpl(activity);
    }

    public static void terminate() {
        mPhotoLibrary = null;
    }

    public static boolean isAuthorized() {
        return (null != mPhotoLibrary) ? mPhotoLibrary.isAuthorized() : false;
    }

    public static int getAuthorizationStatus() {
        // Without an implementation, the status reads as restricted.
        return (null != mPhotoLibrary) ? mPhotoLibrary.getAuthorizationStatus() : SystemPermission.AUTHORIZATION_STATUS_RESTRICTED;
    }

    public static void requestAccess() {
        if (null != mPhotoLibrary) {
            // The listener passes the status and the noRequest flag straight to native code.
            mPhotoLibrary.requestAccess(new SystemPermission.OnRequestAccessResultListener() {
                @Override
                public void onRequestAccessResult(int authorizationStatus, boolean noRequest) {
                    nativeRequestAccessResult(authorizationStatus, noRequest);
                }
            });
        }
    }

    public static boolean store(@NonNull String path, @NonNull String collectionTitle) {
        if (null == mPhotoLibrary) return false;

        // Returns whether the copy task started. Its success is reported separately through
        // nativeStoreResult.
        return mPhotoLibrary.store(path, collectionTitle, new PhotoLibraryImpl.OnStoreResultListener() {
            @Override
            public void onStoreResult(boolean success) {
                nativeStoreResult(success);
            }
        });
    }

    public static boolean store(int width, int height, int[] argb, @NonNull String collectionTitle) {
        if (null == mPhotoLibrary) return false;

        // Stores pixels through a temporary file path obtained from SystemService, with the same
        // return rules as the path overload.
        return mPhotoLibrary.store(width, height, argb, collectionTitle, new PhotoLibraryImpl.OnStoreResultListener() {
            @Override
            public void onStoreResult(boolean success) {
                nativeStoreResult(success);
            }
        });
    }

    public static boolean fetch(@NonNull String collectionTitle) {
        if (null == mPhotoLibrary) return false;

        // The native side receives null when nothing matched or the directory could not be listed.
        return mPhotoLibrary.fetch(collectionTitle, new PhotoLibraryImpl.OnFetchResultListener() {
            @Override
            public void onFetchResult(@Nullable Asset[]  mediaInformation) {
                nativeFetchResult(mediaInformation);
            }
        });
    }

    public static boolean requestImageDataForAsset(@NonNull Asset asset) {
        if (null == mPhotoLibrary) return false;

        // Only photo assets start a read. The buffer passed on is null if reading fails.
        return mPhotoLibrary.requestImageDataForAsset(asset, new PhotoLibraryImpl.OnRequestImageDataResultListener() {
            @Override
            public void onRequestImageDataResult(@Nullable ByteBuffer asset) {
                nativeRequestImageDataResult(asset);
            }
        });
    }

    // lifecycle
    public static void onPause() {
        if (null != mPhotoLibrary) mPhotoLibrary.onPause();
    }

    public static void onResume() {
        if (null != mPhotoLibrary) mPhotoLibrary.onResume();
    }

    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        return (null != mPhotoLibrary) ? mPhotoLibrary.onRequestPermissionsResult(requestCode, permissions, grantResults) : false;
    }

    // called by SystemPermission
    private static native void nativeRequestAccessResult(int status, boolean noRequest);

    // called by PhotoLibraryImpl
    private static native void nativeStoreResult(boolean success);
    private static native void nativeFetchResult(PhotoLibrary.Asset[] mediaInformation);
    private static native void nativeRequestImageDataResult(ByteBuffer asset);

    /**
     * Describes one media file found by fetch: its type code, and its file name used as the
     * identifier, which requestImageDataForAsset resolves against the DCIM directory.
     */
    public static class Asset {
        private int mType;
        private String mLocalIdentifier;

        /**
         * Package-private, so code outside this package cannot create assets.
         */
        Asset(int type, @NonNull String identifier) {
            mType = type;
            mLocalIdentifier = identifier;
        }
        /**
         * getType returns the raw code, which may be ASSET_TYPE_UNKNOWN. isPhoto and isMovie
         * compare it against the fixed codes.
         */
        public int getType() { return mType; }
        public boolean isPhoto() { return (ASSET_TYPE_PHOTO == mType) ; }
        public boolean isMovie() { return (ASSET_TYPE_MOVIE == mType); }
        @NonNull
        public String getLocalIdentifier() { return mLocalIdentifier; }
    }
}
