/*
 * Downloads an APK into an app-specific temp file with resume support, then renames it and starts
 * the system installer. It is a singleton, and init must run first because it supplies the
 * context, config, main-thread handler and single-thread executor that every other method uses.
 * downloadAndInstallApk checks prerequisites on the caller's thread, then startDownload restores
 * the saved byte offset and hands downloadFile to the executor. The worker resumes with a Range
 * request, appends to the temp file and saves the offset to SharedPreferences after every chunk.
 * Pause and cancel only flip volatile flags that the copy loop polls. Every callback is posted to
 * the main looper.
 */
package com.meta.game.tools.d8r;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ApkHttpDownloader {
    private static final String TAG = "ApkHttpDownloader";
    /**
     * All offsets live under fixed keys in one preferences file, so only one download's progress
     * is kept at a time. Both values are set back to 0 after a finished or canceled download.
     */
    private static final String PREF_NAME = "ApkDownloaderPrefs";
    private static final String PREF_DOWNLOADED_LENGTH = "downloadedLength";
    private static final String PREF_TOTAL_LENGTH = "totalLength";
    private static final String TEMP_FILE_SUFFIX = ".temp";

    // Singleton instance
    private static volatile ApkHttpDownloader instance;

    private Context context;
    private ApkDownloaderConfig config;
    private DownloadCallback downloadCallback;
    private ExecutorService executorService;
    private Handler mainHandler;
    private PermissionHelper permissionHelper;

    // State tracking
    private volatile boolean isPaused = false;

    /**
     * Written from the caller's thread and read by the worker's copy loop; volatile makes each
     * side see the other's changes.
     */
    private volatile boolean isDownloading = false;
    /**
     * Bytes already in the temp file. It is both the seek position for the next write and the
     * start of the Range header.
     */
    private long downloadedLength = 0;
    private String apkUrl;
    /**
     * These three fields drive updateProgress's throttling and speed math. resetProgressTracking
     * sets them to 0 so the first chunk after a start always reports.
     */
    private long lastProgressUpdateTime = 0;
    private long lastUpdateTime =0;
    private long lastDownloadedBytes = 0;
    /**
     * Set only after the temp file has been renamed. The install post reads it afterwards.
     */
    private String finalApkFilePath = null;


    private ApkHttpDownloader() {
        // Private constructor for singleton
    }

    /**
     * Checks run in order and stop at the first one that fails: connectivity, storage,
     * mobile-network rule, permissions. Each failure posts onDownloadFailed with its own reason,
     * and the download is not started.
     */
    private boolean checkPrerequisites() {
        if (!isNetworkAvailable()) {
            notifyDownloadFailed("No network connection available");
            return false;
        }

        if (!hasEnoughStorage()) {
            notifyDownloadFailed("Not enough storage space");
            return false;
        }

        if (!config.isAllowMobileNetwork() && isOnMobileNetwork()) {
            notifyDownloadFailed("Download not allowed on mobile network");
            return false;
        }

        if (!permissionHelper.hasRequiredPermissions()) {
            notifyDownloadFailed("No permission");
            return false;
        }
        return true;
    }

    // Private helper methods
    private void downloadFile() {
        File tempFile = getTempApkFilePath();
        // The total from an earlier session is used only as a fallback when the server does not
        // report a length.
        long totalLength = getSavedTotalLength();
        int retryCount = 0;
        while (retryCount < config.getMaxRetryCount()) {
            HttpURLConnection connection = null;
            try {
                connection = setupConnection();
                int responseCode = connection.getResponseCode();

                // Handle invalid range (HTTP 416)
                if (responseCode == 416) {
                    // HTTP 416 means the saved offset is not a valid range for the file the server
                    // now has. With the offset at 0, setupConnection sends no Range header, so the
                    // second request asks for the whole file.
                    downloadedLength = 0;
                    saveDownloadedLength(0);
                    connection.disconnect();
                    connection = setupConnection();
                    responseCode = connection.getResponseCode();
                }

                // Only 200 or 206 is accepted after the possible retry. Any other code becomes an
                // IOException and goes down the retry path.
                if (responseCode != HttpURLConnection.HTTP_OK && 
                    responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("Server returned HTTP " + responseCode + 
                        " " + connection.getResponseMessage());
                }

                long fileLength = getAndCheckFileLength(connection, totalLength);
                downloadFileContent(connection, tempFile, fileLength);
                
                if (handleDownloadCompletion(tempFile, fileLength)) {
                    // Zeroing both saved lengths makes the next download start fresh. The install
                    // is posted to the main thread using the path handleDownloadCompletion just
                    // set.
                    saveDownloadedLength(0);
                    saveTotalLength(0);
                    mainHandler.post(()-> ApkUtil.installApk(context, finalApkFilePath));
                    isDownloading = false;
                    return; // 确保成功时立即返回，finally块仍然会执行
                }

                // 下载已取消或暂停，不再重试
                if (!isDownloading || isPaused) {
                    // A pause or cancel stopped the copy loop, so leave without counting a retry.
                    // After a pause, the saved offset lets resumeDownload continue from the same
                    // byte.
                    break;
                }
                // The stream ended early while the download was still active. Treating this as an
                // IOException makes the next attempt send a Range header from the current
                // downloadedLength.
                throw new IOException("Connection closed at " + downloadedLength + " of " + fileLength + " bytes");

            } catch (IOException e) {
                Log.e(TAG, "Download error: " + e.getMessage(), e);
                // Only failures increase the count. handleDownloadError posts onDownloadFailed
                // only once the count reaches the maximum.
                retryCount++;
                handleDownloadError(e, retryCount);
            } finally {
                // 确保连接被关闭
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // This check skips the 2-second sleep after the last failed attempt.
            if (retryCount >= config.getMaxRetryCount()) {
                break;
            }

            try {
                Thread.sleep(2000); // Wait before retry
            } catch (InterruptedException e) {
                // shutdownNow interrupts the worker. Restoring the interrupt flag and leaving ends
                // the download instead of retrying.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached when retries run out, after a pause or cancel, or after an interrupt. It lets
        // startDownload run again.
        isDownloading = false;
    }

    private void downloadFileContent(HttpURLConnection connection, File tempFile, long totalLength) throws IOException {
        BufferedInputStream input = null;
        RandomAccessFile output = null;
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK && 
                responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Server returned HTTP " + responseCode + 
                    " " + connection.getResponseMessage());
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                downloadedLength = 0; // the server sent the whole file, not the asked range
            }
            input = new BufferedInputStream(connection.getInputStream());
            output = new RandomAccessFile(tempFile, "rw");
            // Mode "rw" keeps the existing bytes, so seeking to the offset continues after the
            // data already on disk. After a 200, the offset is 0 and the file is overwritten from
            // the start.
            output.seek(downloadedLength);

            byte[] buffer = new byte[config.getBufferSize()];
            int count;
            
            // The flags are checked after each read. A chunk read just as a pause arrives is
            // dropped and not counted, so a resumed Range request fetches it again.
            while ((count = input.read(buffer)) != -1 && !isPaused && isDownloading) {
                output.write(buffer, 0, count);
                downloadedLength += count;
                // The offset is saved after every chunk so a killed process can resume near where
                // it stopped. With the default 32 KB buffer, a 100 MB file gives 3,200
                // asynchronous apply() writes.
                saveDownloadedLength(downloadedLength);
                updateProgress(downloadedLength, totalLength);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error in downloadFileContent: " + e.getMessage(), e);
            throw e; // 重新抛出异常，让上层处理重试逻辑
        } finally {
            // 确保流被关闭，即使发生异常
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing random access file", e);
                }
            }
        }
    }

    /**
     * Works out the full file size. For 206, "Content-Range: bytes 1000-9999/10000" gives 10000.
     * Without that header, a Content-Length of 9000 plus 1000 bytes already held also gives 10000.
     * For 200, Content-Length alone is the size.
     */
    private long getAndCheckFileLength(HttpURLConnection connection, long fallbackLength) throws IOException {
        long realFileLength;
        if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null && contentRange.contains("/")) {
                realFileLength = Long.parseLong(
                    contentRange.substring(contentRange.lastIndexOf("/") + 1));
            } else {
                realFileLength = connection.getContentLength() + downloadedLength;
            }
        } else {
            realFileLength = connection.getContentLength();
        }
        // getContentLength returns -1 when the length is unknown, so the saved total is tried
        // next. If both are missing, the IOException sends control to the retry path.
        if (realFileLength <= 0) {
            realFileLength = fallbackLength;
        }
        if (realFileLength <= 0) {
            throw new IOException("Unable to get file length");
        }
        // Saved so that a later attempt or session has a fallback length.
        saveTotalLength(realFileLength);
        return realFileLength;
    }

    // Get singleton instance
    public static ApkHttpDownloader getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance. The lock makes sure only one thread creates it.
        if (instance == null) {
            synchronized (ApkHttpDownloader.class) {
                if (instance == null) {
                    instance = new ApkHttpDownloader();
                }
            }
        }
        return instance;
    }

    private long getSavedDownloadedLength() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_DOWNLOADED_LENGTH, 0);
    }

    private long getSavedTotalLength() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_TOTAL_LENGTH, 0);
    }

    private File getTempApkFilePath() {
        // guessFileName builds a name from the URL path with the APK MIME type, for example
        // "app.apk". The ".temp" suffix then marks the file as unfinished inside the app's own
        // Downloads directory.
        String fileName = URLUtil.guessFileName(apkUrl, null, "application/vnd.android.package-archive");
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName + TEMP_FILE_SUFFIX);
    }

    private boolean handleDownloadCompletion(File tempFile, long totalLength) throws IOException {
        // Completion needs an exact match with the file length. Any other count returns false and
        // lets downloadFile decide between stopping and retrying.
        if (downloadedLength == totalLength) { // Download complete
            // The final file is named after its byte length, for example 10000.apk, in the temp
            // file's directory.
            String finalFileName = totalLength + ".apk";
            File finalFile = new File(tempFile.getParentFile(), finalFileName);
            if (tempFile.renameTo(finalFile)) { // Rename temp to final
                finalApkFilePath = finalFile.getAbsolutePath();
                if (downloadCallback != null) {
                    mainHandler.post(() -> downloadCallback.onDownloadComplete(finalApkFilePath));
                }
                return true;
            } else {
                throw new IOException("Failed to rename temp file");
            }
        }
        return false;
    }

    private void handleDownloadError(Exception e, int retryCount) {
        Log.e(TAG, "Download error: " + e.getMessage(), e);
        // Earlier failures are only logged; the failure callback fires once, on the last attempt.
        if (retryCount >= config.getMaxRetryCount()) {
            notifyDownloadFailed("Download failed after " + config.getMaxRetryCount() + 
                " retries: " + e.getMessage());
        } else {
            Log.i(TAG, "Retrying download, attempt " + retryCount);
        }
    }

    private boolean hasEnoughStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free space is block size times available blocks. For example, 4096 × 25,600 =
        // 104,857,600 equals the default 100 MB, and because the check is strictly greater than,
        // that case fails.
        long available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        return available > config.getMinFreeSpace();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isOnMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only TYPE_MOBILE counts as mobile. Any other network type, or no network at all, passes
        // the mobile-network check.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void notifyDownloadFailed(String reason) {
        // Failures are posted to the main looper, like every other callback, so listeners can
        // touch the UI even when the failure happens on the worker thread.
        if (downloadCallback != null) {
            mainHandler.post(() -> downloadCallback.onDownloadFailed(reason));
        }
    }

    private void resetProgressTracking() {
        lastProgressUpdateTime = 0;
        lastUpdateTime = 0;
        lastDownloadedBytes = 0;
    }

    private void saveDownloadedLength(long length) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes asynchronously and does not block the copy loop.
        preferences.edit().putLong(PREF_DOWNLOADED_LENGTH, length).apply();
    }

    private void saveTotalLength(long length) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_TOTAL_LENGTH, length).apply();
    }

    /**
     * Each attempt opens a new connection. "identity" asks the server not to compress, so
     * Content-Length and byte ranges match the bytes written to disk.
     */
    private HttpURLConnection setupConnection() throws IOException {
        URL url = new URL(apkUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(config.getConnectTimeout());
        connection.setReadTimeout(config.getReadTimeout());
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (downloadedLength > 0) {
            connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
        }
        connection.connect();
        return connection;
    }

    private void startDownload() {
        // A second call while the worker is marked active does nothing.
        if (isDownloading) {
            return;
        }

        isDownloading = true;
        isPaused = false;

        // The offset comes from preferences, not from the field, so a download can resume after a
        // process restart.
        downloadedLength = getSavedDownloadedLength();
        resetProgressTracking();

        if (downloadCallback != null) {
            mainHandler.post(() -> downloadCallback.onDownloadStart());
        }

        // The single-thread executor runs queued downloads one after another on a single worker
        // thread.
        executorService.execute(this::downloadFile);
    }

    private void updateProgress(long downloadedLength, long totalLength) {
        // totalLength is always above 0 here because getAndCheckFileLength throws otherwise. For
        // example, 5,000,000 × 100 / 20,000,000 = 25 percent. The product is a long, so large
        // files do not overflow.
        int progress = (int) (downloadedLength * 100 / totalLength);
        long currentTime = System.currentTimeMillis();

        // Update progress at most once per configured interval
        if (currentTime - lastProgressUpdateTime >= config.getProgressUpdateInterval()) {
            long timeInterval = currentTime - lastUpdateTime;
            long bytesPerInterval = downloadedLength - lastDownloadedBytes;
            // Speed is bytes per interval converted to MB per second. For example, 1,048,576 bytes
            // over 500 ms gives 1 / 0.5 = 2.0.
            float speedInMBps = bytesPerInterval / 1024.0f / 1024.0f / (timeInterval / 1000.0f);

            // Format speed to one decimal place
            speedInMBps = (float) (Math.round(speedInMBps * 10) / 10.0);

            if (downloadCallback != null) {
                // The lambda needs an effectively final copy of the value rounded to one decimal
                // place.
                float finalSpeedInMBps = speedInMBps;
                mainHandler.post(() -> downloadCallback.onDownloadProgress(progress, finalSpeedInMBps));
            }

            lastProgressUpdateTime = currentTime;
            lastUpdateTime = currentTime;
            lastDownloadedBytes = downloadedLength;
        }
    }

    // Public methods
    public void init(Context context, ApkDownloaderConfig config) {
        // Keeping the application context means the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        // A null config falls back to the Builder defaults.
        this.config = config != null ? config : new ApkDownloaderConfig.Builder().build();
        this.permissionHelper = new PermissionHelper(this.context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public void setDownloadCallback(DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    public void downloadAndInstallApk(String apkUrl) {
        // The URL is stored before the checks because the temp file name and the connection are
        // both derived from it.
        this.apkUrl = apkUrl;

        Log.i(TAG, "Starting download from URL: " + apkUrl);

        if (!checkPrerequisites()) {
            return;
        }

        startDownload();
    }

    public void cancelDownload() {
        // Clearing the flag ends the worker's copy loop after its current read. The temp file and
        // saved offsets are then removed so the next download starts at byte 0.
        isDownloading = false;
        isPaused = false;

        File tempFile = getTempApkFilePath();
        if (tempFile.exists()) {
            boolean deleted = tempFile.delete();
            Log.i(TAG, "Temp APK file deleted: " + deleted);
        }

        downloadedLength = 0;
        saveDownloadedLength(0);
        saveTotalLength(0);

        if (downloadCallback != null) {
            mainHandler.post(() -> downloadCallback.onDownloadCanceled());
        }
    }

    public void pauseDownload() {
        // Only sets the flag. The worker leaves its loop after its current read, and the saved
        // offset stays in place for resuming.
        this.isPaused = true;
        if (downloadCallback != null) {
            mainHandler.post(() -> downloadCallback.onDownloadPaused());
        }
    }

    public void resumeDownload() {
        // Does nothing unless a pause was requested. If the worker has not stopped yet,
        // startDownload returns early, and the running loop carries on because isPaused is false
        // again.
        if (isPaused) {
            isPaused = false;
            startDownload();
        }
    }

    public void shutdown() {
        // Waits up to 800 ms for the worker, then interrupts it. An interrupt during the retry
        // sleep ends downloadFile.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }

    public boolean isDownloading() {
        return this.isDownloading;
    }

}
