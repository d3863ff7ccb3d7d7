/*
 * Implements photo-library access on shared DCIM storage, gated by the storage permissions handed
 * to SystemPermission. Storing copies a file into DCIM under a name built from the collection
 * title, a type prefix and a timestamp, then asks the media scanner to index it. Fetching lists
 * DCIM files whose names start with the title and an underscore, and reading a photo loads the
 * whole file into a ByteBuffer. Each operation checks authorization, starts an AsyncTask and
 * returns at once. The task's result reaches the listener in onPostExecute, which AsyncTask runs
 * on the main thread.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

class PhotoLibraryImpl extends SystemPermission {

    private static final int REQUEST_EXTERNAL_PERMISSION = 30000;

    private static final String[] RequiredPermissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String PHOTO_FILE_PREFIX = "IMG_";
    private static final String MOVIE_FILE_PREFIX = "VID_";

    /**
     * Result callbacks, each invoked once from a task's onPostExecute. A null listener simply
     * drops the result.
     */
    public interface OnStoreResultListener { void onStoreResult(boolean success); }
    public interface OnFetchResultListener { void onFetchResult(@Nullable PhotoLibrary.Asset[] mediaInformation); }
    public interface OnRequestImageDataResultListener { void onRequestImageDataResult(@Nullable ByteBuffer asset); }

    PhotoLibraryImpl(Activity activity) {
        super(activity, RequiredPermissions, REQUEST_EXTERNAL_PERMISSION);
    }

    public boolean store(@NonNull String path, @NonNull String collectionTitle, @Nullable OnStoreResultListener listener) {

        // A false return means no task started and the listener is never called.
        if (!isAuthorized()) return false;
        if (0 >= collectionTitle.length()) return false;
        Activity activity = getActivity();
        if (null == activity) return false;

        // The activity goes to the task only for the media scan. The argument 0 is ignored by
        // doInBackground.
        new StoreTask(activity, collectionTitle, path, listener).execute(0);
        return true;
    }

    public boolean store(int width, int height, int[] argb, @NonNull String collectionTitle, @Nullable OnStoreResultListener listener) {
        // A null path from SystemService.saveTemporaryImage returns false before any permission
        // check.
        String path = SystemService.saveTemporaryImage(width, height, argb);
        return (null != path) && store(path, collectionTitle, listener);
    }

    public boolean fetch(@NonNull String collectionTitle, @Nullable OnFetchResultListener listener) {
        if (!isAuthorized()) return false;
        if (0 >= collectionTitle.length()) return false;

        // Unlike store, no activity is needed, because listing uses only the DCIM directory.
        new FetchTask(collectionTitle, listener).execute(0);
        return true;
    }

    public boolean requestImageDataForAsset(@NonNull PhotoLibrary.Asset asset, @Nullable OnRequestImageDataResultListener listener) {
        if (!isAuthorized()) return false;
        // Only photos can be read; movies and unknown types return false without starting a task.
        if (!asset.isPhoto()) return false;

        new RequestImageDataTask(asset, listener).execute(0);
        return true;
    }

    /**
     * Builds title_prefix_timestamp.extension, for example album_IMG_<yyyyMMdd_kkmmss>.jpg for
     * title album and extension jpg. FetchTask finds files by the leading title_ part, so this
     * order matters. The timestamp has one-second resolution, so a second store in the same second
     * with the same title and extension uses the same name.
     */
    @Nullable
    private static File prepareToStorePhotoLibrary(@NonNull String collectionTitle, @NonNull String mimeType, @NonNull String extension) {
        File parentDir = getPhotoLibraryDirectory();
        if (null == parentDir) return null;

        String prefix = prefixForMIMEType(mimeType);
        if (null == prefix) return null;

        String filename = collectionTitle + "_" + prefix +
                DateFormat.format( "yyyyMMdd_kkmmss", Calendar.getInstance()) +
                "." + extension;
        return new File(parentDir, filename);
    }

    // 画像にはIMG_、動画にはVID_をつける
    @Nullable
    private static String prefixForMIMEType(@NonNull String mimeType) {
        String prefix = null;

        // Only image and video MIME types get a prefix. Any other type returns null, which makes
        // the store fail.
        switch (assetTypeFromMIMEType(mimeType)) {
        case PhotoLibrary.ASSET_TYPE_PHOTO:
            prefix = PHOTO_FILE_PREFIX;
            break;

        case PhotoLibrary.ASSET_TYPE_MOVIE:
            prefix = MOVIE_FILE_PREFIX;
            break;
        }
        return prefix;
    }

    private static int assetTypeFromMIMEType(@Nullable String mimeType) {
        if (null == mimeType) return PhotoLibrary.ASSET_TYPE_UNKNOWN;

        // Matches on the leading part only, so image/png and video/mp4 map by their top-level
        // type.
        if (mimeType.startsWith("image")) return PhotoLibrary.ASSET_TYPE_PHOTO;
        if (mimeType.startsWith("video")) return PhotoLibrary.ASSET_TYPE_MOVIE;

        return PhotoLibrary.ASSET_TYPE_UNKNOWN;
    }

    private static boolean copyFile(@NonNull File srcFile, @NonNull File destFile) {

        InputStream is = null;
        OutputStream os = null;
        // Copies in 4096-byte chunks and flushes the buffered stream before reporting success. Any
        // IOException returns false, and both streams are closed in finally either way.
        try {
            is = new FileInputStream(srcFile);
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buf = new byte[4096];
            int size;
            while ((size = is.read(buf)) != -1) {
                os.write(buf, 0, size);
            }
            os.flush();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally  {
            closeStream(is);
            closeStream(os);
        }
        return false;
    }

    /**
     * Swallows IOException, so a failure closing one stream cannot stop the other from being
     * closed.
     */
    private static void closeStream(Closeable stream) {
        if (null == stream) return;
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * SystemPermission hook. Returns true only when external storage is mounted read-write, and
     * false for every other state, including read-only.
     */
    @Override
    protected boolean checkHardwareRestricted() {
        boolean hardwareRestricted = false;

        String extStorageState = Environment.getExternalStorageState();
        switch (extStorageState) {
        case Environment.MEDIA_MOUNTED:
            hardwareRestricted = true;
            break;

        case Environment.MEDIA_MOUNTED_READ_ONLY:
            break;

        case Environment.MEDIA_NOFS:
        case Environment.MEDIA_UNKNOWN:
        case Environment.MEDIA_EJECTING:
        case Environment.MEDIA_BAD_REMOVAL:
        case Environment.MEDIA_CHECKING:
        case Environment.MEDIA_REMOVED:
        case Environment.MEDIA_SHARED:
        case Environment.MEDIA_UNMOUNTABLE:
        case Environment.MEDIA_UNMOUNTED:
        default:
            hardwareRestricted = false;
            break;
        }
        return hardwareRestricted;
    }

    private static File getPhotoLibraryDirectory() {
        // The public DCIM directory on shared storage. Storing and listing both use it directly,
        // with no subfolder per collection.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Runs the copy off the main thread. The context is held weakly; if it is gone by the end, the
     * file is still copied but not scanned.
     */
    static class StoreTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private WeakReference<Context> mContext;
        private String mAlbum;
        private String mPath;
        private OnStoreResultListener mListener;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param album アルバム名（ファイル名の接頭子にする）
         * @param path ファイルパス
         * @param listener 保存結果の通知先
         */
        private StoreTask(@Nullable Context context, @NonNull String album, @NonNull String path, @Nullable OnStoreResultListener listener) {
            mContext = new WeakReference<Context>(context);
            mAlbum = album;
            mPath = path;
            mListener = listener;
        }

        /**
         * 非同期処理(非UIスレッド)
         * @param params なし
         * @return 保存処理が成功したかどうか
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            // ファイル拡張子を取得する
            int extIdx = mPath.lastIndexOf(".");
            // No dot, or a dot only at index 0, means there is no extension. ++extIdx skips the
            // dot, so "a/b.PNG" yields "PNG".
            if (0 >= extIdx) return false;
            String extension = mPath.substring(++extIdx);

            // ファイル拡張子からmimeTypeを取得する
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            // The lookup uses the lowercased extension, but the saved file keeps the original
            // case: PNG gives image/png and a name ending in .PNG.
            String mimeType = mtm.getMimeTypeFromExtension(extension.toLowerCase());
            if (null == mimeType) return false;

            // 保存先パスを生成する
            File saveTarget = prepareToStorePhotoLibrary(mAlbum, mimeType, extension);
            if (null == saveTarget) return false;

            // ターゲットが存在すれば保存処理を続行する
            File src = new File(mPath);
            if (!src.exists()) return false;

            // 画像を保存する
            if (!copyFile(src, saveTarget)) return false;

            // メディアスキャンを実行する
            Context context = mContext.get();
            if (null != context) {
                // The scan lets media apps see the new file. No completion callback is given, so
                // success does not wait for indexing.
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{saveTarget.getAbsolutePath()},
                        new String[]{mimeType},
                        null);
            }
            return true;
        }

        /**
         * 保存処理完了
         * @param success 保存処理が成功したことを示すフラグ
         */
        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            // Runs on the main thread. success is never null here, because doInBackground always
            // returns a boolean.
            if (null != mListener) mListener.onStoreResult(success);
        }

        @Override
        protected void onPreExecute() {}
        @Override
        protected void onProgressUpdate(Integer... params) {}
    }

    /**
     * Lists a collection's assets off the main thread. The result is null rather than an empty
     * array when nothing is found.
     */
    private static class FetchTask extends AsyncTask<Integer, Integer, PhotoLibrary.Asset[]> {
        private OnFetchResultListener mListener;
        private String mAlbum;

        private FetchTask(@NonNull String album, @Nullable OnFetchResultListener listener) {
            mAlbum = album;
            mListener = listener;
        }

        @Nullable
        @Override
        protected PhotoLibrary.Asset[] doInBackground(Integer... integers) {
            File parentDir = getPhotoLibraryDirectory();
            if (null == parentDir) return null;

            // This is a prefix match only: title a also matches files of a title such as a_b,
            // since those names also start with a_.
            final String prefix = mAlbum + "_";
            File[] assets = parentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefix);
                }
            });
            if (null == assets) return null;

            ArrayList<PhotoLibrary.Asset> list = new ArrayList<PhotoLibrary.Asset>();
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            for (File f : assets) {
                String filename = f.getName();
                int extIdx = filename.lastIndexOf(".");
                // Names without a dot are skipped. Unlike StoreTask, a leading dot is allowed
                // here.
                if (-1 == extIdx) continue;

                // ++extIdx skips the dot. Files whose extension has no known MIME type, or whose
                // type is neither image nor video, are left out.
                int type = assetTypeFromMIMEType(mtm.getMimeTypeFromExtension(filename.substring(++extIdx).toLowerCase()));
                if (PhotoLibrary.ASSET_TYPE_UNKNOWN != type) {
                    // The bare file name becomes the local identifier, which RequestImageDataTask
                    // resolves against the same DCIM directory.
                    list.add(new PhotoLibrary.Asset(type, filename));
                }
            }

            int listSize = list.size();
            if (0 >= listSize) return null;
            PhotoLibrary.Asset[] dst = new PhotoLibrary.Asset[listSize];
            list.toArray(dst);
            return dst;
        }

        @Override
        protected void onPostExecute(@Nullable PhotoLibrary.Asset[] assets) {
            if (null != mListener) mListener.onFetchResult(assets);
        }

        @Override protected void onPreExecute() {}
        @Override protected void onProgressUpdate(Integer... integers) {}
    }

    /**
     * Reads the whole photo file into memory off the main thread and hands it on as a ByteBuffer
     * wrapping that array.
     */
    static class RequestImageDataTask extends AsyncTask<Integer, Integer, ByteBuffer> {

        private PhotoLibrary.Asset mAsset;
        private OnRequestImageDataResultListener mListener;

        private RequestImageDataTask(@NonNull PhotoLibrary.Asset asset, @Nullable OnRequestImageDataResultListener listener) {
            mAsset = asset;
            mListener = listener;
        }

        @Nullable
        @Override
        protected ByteBuffer doInBackground(Integer... integers) {
            File parentDir = getPhotoLibraryDirectory();

            if (null == parentDir) return null;
            if (!mAsset.isPhoto()) return null;
            // The identifier is taken as a file name directly under DCIM.
            File file = new File(parentDir, mAsset.getLocalIdentifier());
            if (!file.exists()) return null;
            // The length is cast to int. A zero length, including a file that vanished after the
            // exists check (length then reads 0), returns null.
            int fileLength = (int)file.length();
            if (0 >= fileLength) return null;

            boolean read = false;
            FileInputStream is = null;
            byte[] data = new byte[fileLength];
            try {
                is = new FileInputStream(file);
                // A single read has to fill the buffer exactly; a shorter read leaves read false
                // and the method returns null.
                read = (is.read(data) == fileLength);
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                closeStream(is);
            }
            if (!read) return null;

            // wrap shares the array without copying, with position 0 and limit equal to the file
            // length.
            return ByteBuffer.wrap(data);
        }

        @Override
        protected void onPostExecute(@Nullable ByteBuffer asset) {
            // The buffer is null on any failure, including a non-photo asset or a read error.
            if (null != mListener) mListener.onRequestImageDataResult(asset);
        }
        @Override protected void onPreExecute() {}
        @Override protected void onProgressUpdate(Integer... integers) {}
    }
}
