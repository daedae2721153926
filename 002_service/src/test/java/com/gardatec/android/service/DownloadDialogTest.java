package com.gardatec.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import java.io.File;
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

    @Test
    public void downloadsWithProgressThenStartsTheInstaller() {
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example/files/merchant.apk");
        dialog.show();
        waitFor(() -> !dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), "64KB/64KB"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("merchant.apk", apk.getName());
        assertEquals(64 * 1024, apk.length());
    }

    @Test
    public void failedDownloadRetriesAndCancelStopsIt() {
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example:81/merchant.apk");
        dialog.show();
        View decor = dialog.getWindow().getDecorView();
        waitFor(() -> withText(decor, "网络连接超时，正在重试...") != null);
        // it retries by itself every three seconds, then asks for a manual retry
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            return withText(decor, "很抱歉下载失败，请检查网络后重新下载。") != null;
        });
        assertEquals(7, dialog.mRetryDownloadTimes);
        waitFor(() -> dialog.mIsPrevThreadExit);
        withText(decor, "重新下载").performClick();
        waitFor(() -> withText(decor, "网络连接超时，正在重试...") != null);
        withText(decor, "取消").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spaceCheckAnswersFromTheStoragesFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        DownloadDialog dialog = new DownloadDialog(activity, "http://client.example/a.apk");
        assertTrue(dialog.isEnoughSpaceInSDcard(10 * 4096 - 1));
        assertFalse(dialog.isEnoughSpaceInSDcard(10 * 4096));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(dialog.isEnoughSpaceInSDcard(1));
    }
}
