/*
 * Tests DownloadDialog, which downloads an APK with progress, retries on failure and hands a whole
 * file to the package installer. A gateway runs during each test, and serveOnce answers a single
 * request locally when a test needs a cut or unsized response. Tests wait for the dialog to close,
 * for texts in its window, or for its download thread to end. They read mDownloadThread,
 * mRetryDownloadTimes and mIsPrevThreadExit directly, so those fields must stay visible to this
 * package.
 */
package com.gardatec.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatec.stub.Gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    private Gateway gateway;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
    }

    /**
     * Unlike the pay-panel helper, this checks before idling and fails with "timed out" after 20
     * seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, returning
     * null if none does.
     */
    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers one request on this machine with the head and body given, then closes the connection. */
    private static String serveOnce(String head, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back into the returned URL. A
        // backlog of one is enough for the single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The try-with-resources closes the server after one accept, so a second request to
            // the URL would be refused.
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // Reads request lines up to the blank line ending the head, then answers without
                // reading further.
                while (!in.readLine().isEmpty()) {
                    // the request head
                }
                socket.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(body);
            } catch (IOException e) {
                // the client went away
            }
        });
        // As a daemon, the thread cannot keep the test JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return "http://localhost:" + server.getLocalPort() + "/merchant.apk";
    }

    private void waitForTheDownload(DownloadDialog dialog) {
        // The dialog can close before its thread ends, so this waits for the thread and then idles
        // to run whatever it posted last.
        waitFor(() -> !dialog.mDownloadThread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsWithProgressThenStartsTheInstaller() {
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example/files/merchant.apk");
        dialog.show();
        waitFor(() -> !dialog.isShowing());
        // The progress text stays in the dismissed window, and "64KB/64KB" shows that the whole
        // size was read.
        assertNotNull(withText(dialog.getWindow().getDecorView(), "64KB/64KB"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("merchant.apk", apk.getName());
        assertEquals(64 * 1024, apk.length());
        waitForTheDownload(dialog);
        // No second install intent is started once the thread has finished.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyAWholeFileGoesToTheInstaller() throws IOException {
        // the server closes after 10 KB of the 64 KB it announced
        DownloadDialog cut = new DownloadDialog(activity, serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 65536\r\n\r\n", new byte[10240]));
        cut.show();
        // A body shorter than its Content-Length counts as a failed download and is retried, so no
        // installer starts.
        waitFor(() -> withText(cut.getWindow().getDecorView(), "下载出现异常，正在重试...") != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Cancel stops the retries before the next case starts.
        withText(cut.getWindow().getDecorView(), "取消").performClick();
        // with no length given, a file larger than the size assumed is installed once, when whole
        DownloadDialog unsized = new DownloadDialog(activity, serveOnce("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n", new byte[3 * 1024 * 1024]));
        unsized.show();
        waitForTheDownload(unsized);
        assertFalse(unsized.isShowing());
        // The installed file holds the full 3 MB, and only one install intent is started.
        assertEquals(3 * 1024 * 1024, new File(shadowOf(activity).getNextStartedActivity().getData().getPath()).length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadRetriesAndCancelStopsIt() {
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example:81/merchant.apk");
        dialog.show();
        View decor = dialog.getWindow().getDecorView();
        waitFor(() -> withText(decor, "网络连接超时，正在重试...") != null);
        // it retries by itself every three seconds, then asks for a manual retry
        waitFor(() -> {
            // Each poll advances the looper by one retry delay, so the automatic retries run
            // within the waitFor timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            return withText(decor, "很抱歉下载失败，请检查网络后重新下载。") != null;
        });
        // Seven automatic retries were made before the manual retry message appeared.
        assertEquals(7, dialog.mRetryDownloadTimes);
        // Retry is clicked only after the previous download thread has exited.
        waitFor(() -> dialog.mIsPrevThreadExit);
        withText(decor, "重新下载").performClick();
        waitFor(() -> withText(decor, "网络连接超时，正在重试...") != null);
        withText(decor, "取消").performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After cancel, idling past a retry delay leaves the count at 7, so no pending retry ran.
        assertEquals(7, dialog.mRetryDownloadTimes);
    }

    @Test
    public void spaceCheckAnswersFromTheStoragesFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks in total with 10 free and 10 available. At the shadow's 4096-byte
        // block size that is 40960 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example/a.apk");
        // One byte under 10 blocks fits, but exactly 10 blocks does not, so the free space must
        // strictly exceed the size.
        assertTrue(dialog.isEnoughSpaceInSDcard(10 * 4096 - 1));
        assertFalse(dialog.isEnoughSpaceInSDcard(10 * 4096));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the answer is false even for one byte.
        assertFalse(dialog.isEnoughSpaceInSDcard(1));
    }
}
