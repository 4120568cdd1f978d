/*
 * Runs a singleton APK downloader against a loopback HTTP server started for each test, checking
 * its callbacks and the files it leaves behind. The server sends two fixed random payloads in 1 KB
 * pieces and answers a "bytes=N-" range from byte N. Any answer that starts at byte 0 stalls after
 * its first 16 KB until the gate latch opens, which gives pause and cancel tests a window while
 * the download is still running. setUp rebuilds the environment: mounted storage with room,
 * granted permissions, and a fresh downloader config. It also wires callbacks that write into
 * shared volatile fields and a synchronized event list, which the test thread polls. tearDown
 * opens the gate before shutting down, so a handler blocked on it can return.
 */
package com.meta.game.tools.d8r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ApkHttpDownloaderTest {
    /**
     * The two payloads have different sizes and seeds, so a byte-for-byte comparison shows which
     * download was written.
     */
    private static final byte[] APK = new byte[64 * 1024];
    private static final byte[] UPDATE = new byte[80 * 1024];

    static {
        // Fixed seeds give the same bytes on every run.
        new Random(7).nextBytes(APK);
        new Random(8).nextBytes(UPDATE);
    }

    /** Holds the first answer after its first 16 KB until a test opens it. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Holds the raw Range header of each request in arrival order, "null" when absent. It is
     * appended on server threads and read by the test, hence the synchronized list.
     */
    private final List<String> rangeHeaders = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private Application app;
    private ApkHttpDownloader downloader;
    /**
     * The callback fields are written on downloader threads and polled by Await on the test
     * thread, so they are volatile.
     */
    private volatile String completedPath;
    private volatile String failure;
    /**
     * Set by the test and read by server handler threads.
     */
    private volatile boolean ignoreRange;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots, but every Robolectric test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        // Port 0 lets the system choose a free port; url() reads the real port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game.apk", exchange -> serve(exchange, APK));
        server.createContext("/update.apk", exchange -> serve(exchange, UPDATE));
        // Claims a 206 with a 1024-byte Content-Range, but a length of -1 sends no body. The
        // downloader therefore sees the connection close at 0 of 1024 bytes, the message asserted
        // in the failure test.
        server.createContext("/empty.apk", exchange -> {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-1023/1024");
            exchange.sendResponseHeaders(206, -1);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers ample blocks so the free-space check passes; the failure test later replaces
        // these stats with zero free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(PermissionHelper.REQUIRED_PERMISSIONS);

        downloader = ApkHttpDownloader.getInstance();
        // A 1 KB buffer matches the server's pieces. A zero progress interval and a single retry
        // keep callbacks prompt, and the retry count appears as "after 1 retries" in the expected
        // failure messages.
        downloader.init(app, new ApkDownloaderConfig.Builder()
                .setMinFreeSpace(1024).setBufferSize(1024).setProgressUpdateInterval(0).setMaxRetryCount(1).build());
        // Start, progress, pause and cancel are kept as an ordered event list; completion and
        // failure get their own fields so tests can wait on each.
        downloader.setDownloadCallback(new DownloadCallback() {
            @Override
            public void onDownloadStart() {
                events.add("start");
            }

            @Override
            public void onDownloadProgress(int progress, float speed) {
                events.add("progress");
            }

            @Override
            public void onDownloadComplete(String filePath) {
                completedPath = filePath;
            }

            @Override
            public void onDownloadFailed(String error) {
                failure = error;
            }

            @Override
            public void onDownloadPaused() {
                events.add("paused");
            }

            @Override
            public void onDownloadCanceled() {
                events.add("canceled");
            }
        });
    }

    @After
    public void tearDown() {
        // Opens the gate first, so any handler stalled at 16 KB finishes or fails before the
        // server stops.
        gate.countDown();
        downloader.shutdown();
        server.stop(0);
    }

    /** Serves a file in 1 KB pieces, from the start of a "bytes=N-" range when one is asked and heeded. */
    private void serve(HttpExchange exchange, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // String.valueOf records a missing header as "null", which keeps the list the same length
        // as the request count.
        rangeHeaders.add(String.valueOf(range));
        // With ignoreRange set, the header is still logged but the reply is a full 200 from byte
        // 0.
        range = ignoreRange ? null : range;
        // Cuts the number out of "bytes=N-": "bytes=16384-" gives 16384. Only this open-ended form
        // is parsed.
        int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        // The body length is the part left after the start: 65536 - 16384 = 49152 for the game
        // APK.
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = from; offset < file.length; offset += 1024) {
                out.write(file, offset, Math.min(1024, file.length - offset));
                // Flushing each piece lets the client read and report progress before the whole
                // file is sent.
                out.flush();
                // After the piece at offset 15360, 16 KB have gone out; full answers then wait on
                // the gate, ranged answers never do.
                if (range == null && offset == 15 * 1024) {
                    gate.await();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the downloader stopped reading
        }
    }

    private String apkUrl() {
        return url("game.apk");
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    @Test
    public void downloadCompletesAndStartsTheInstall() throws Exception {
        // Opens the gate at once so this download runs through without stalling.
        gate.countDown();
        downloader.downloadAndInstallApk(apkUrl());
        Await.until(() -> completedPath != null);

        assertEquals("start", events.get(0));
        assertTrue(events.contains("progress"));
        assertArrayEquals(APK, Files.readAllBytes(new File(completedPath).toPath()));
        // The install activity may start after the completion callback, so the test waits for it.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must carry a content URI from the app's FileProvider authority rather
        // than a file path, plus a read grant for the installer.
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(downloader.isDownloading());

        completedPath = null;
        // A second download of a different, larger file checks that the singleton accepts a new
        // job after finishing and writes the new bytes.
        downloader.downloadAndInstallApk(url("update.apk"));
        Await.until(() -> completedPath != null);
        assertArrayEquals(UPDATE, Files.readAllBytes(new File(completedPath).toPath()));
    }

    @Test
    public void pauseThenResumeContinuesWithARangeRequest() throws Exception {
        pauseThenResume();

        assertTrue(events.contains("paused"));
        // Exactly two requests: the first one without a range, the resumed one with a range and no
        // extra restart.
        assertEquals(rangeHeaders.toString(), 2, rangeHeaders.size());
        // The resume offset is a positive number, meaning it picks up after the bytes already
        // saved.
        assertTrue(rangeHeaders.toString(), rangeHeaders.get(1).matches("bytes=[1-9][0-9]*-"));
        assertArrayEquals(APK, Files.readAllBytes(new File(completedPath).toPath()));
    }

    @Test
    public void resumeStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        // The server answers the resumed request from byte 0. The final file only equals APK if
        // the downloader drops its partial data instead of appending the full body to it.
        ignoreRange = true;
        pauseThenResume();

        assertArrayEquals(APK, Files.readAllBytes(new File(completedPath).toPath()));
    }

    private void pauseThenResume() throws InterruptedException {
        downloader.downloadAndInstallApk(apkUrl());
        // Progress arrives while the server is stalled at 16 KB, so the pause lands mid-file.
        Await.until(() -> events.contains("progress"));
        downloader.pauseDownload();
        // Opening the gate after the pause lets the stalled handler run into the closed connection
        // and end.
        gate.countDown();
        // Resume is issued only once the paused job has stopped, so it is not taken as a second
        // concurrent download.
        Await.until(() -> !downloader.isDownloading());
        downloader.resumeDownload();
        Await.until(() -> completedPath != null);
    }

    @Test
    public void cancelDeletesTheTempFile() throws Exception {
        downloader.downloadAndInstallApk(apkUrl());
        Await.until(() -> events.contains("progress"));
        // The partial data lives in the app's external Downloads dir under the file name plus
        // ".temp". The gate stays shut here, so the download is still in progress when the file is
        // checked.
        File temp = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk.temp");
        assertTrue(temp.exists());
        downloader.cancelDownload();
        Await.until(() -> events.contains("canceled"));

        assertFalse(downloader.isDownloading());
        assertFalse(temp.exists());
    }

    @Test
    public void failedChecksAndHttpErrorsReachOnDownloadFailed() throws Exception {
        // Each step leaves its condition in place unless it is undone explicitly. The expected
        // messages therefore also fix which check is reported first: storage before mobile
        // network, no network before both.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFailure(apkUrl(), "No permission");
        shadowOf(app).grantPermissions(PermissionHelper.REQUIRED_PERMISSIONS);

        // No context is registered for this path, so the server answers 404.
        assertFailure(url("missing.apk"), "Download failed after 1 retries: Server returned HTTP 404 Not Found");
        assertFailure(url("empty.apk"), "Download failed after 1 retries: Connection closed at 0 of 1024 bytes");

        // Re-initialising replaces the whole config, so buffer size and retry count fall back to
        // the builder's defaults from here on.
        downloader.init(app, new ApkDownloaderConfig.Builder().setMinFreeSpace(1024).setAllowMobileNetwork(false).build());
        // The expected message shows that the shadow's default active network counts as mobile.
        assertFailure(apkUrl(), "Download not allowed on mobile network");

        // Zero free and available blocks leave less than the 1024-byte minimum.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        assertFailure(apkUrl(), "Not enough storage space");

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFailure(apkUrl(), "No network connection available");
    }

    private void assertFailure(String url, String reason) throws InterruptedException {
        // Reset so the wait sees only this call's result, not the previous one.
        failure = null;
        downloader.downloadAndInstallApk(url);
        Await.until(() -> failure != null);
        assertEquals(reason, failure);
    }

    @Test
    public void permissionHelperAsksForTheStoragePermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        // Without shadow setup, no rationale is shown; flagging READ_EXTERNAL_STORAGE alone is
        // enough to make the helper report one.
        assertFalse(helper.shouldShowRequestPermissionRationale(activity));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertTrue(helper.shouldShowRequestPermissionRationale(activity));

        helper.requestPermissions(activity);
        // The request goes through the activity with the helper's own request code and exactly its
        // permission list.
        assertEquals(PermissionHelper.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PermissionHelper.REQUIRED_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Denying only the read permission is enough to fail the check on an application context.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(new PermissionHelper(app).hasRequiredPermissions());
    }
}
