/*
 * Drives one scripted purchase inside Robolectric and prints what it observes. main runs the
 * single test through JUnitCore and turns the result into the process exit code. run first gives
 * the gateway an order, a bank and a card bound to a merchant user. It then calls the SDK's pay
 * entry and builds the payment activity from the intent the SDK started, and reports its visible
 * pages, texts and a screenshot. Last, it shows a download dialog and reports the installer intent
 * it leads to. Between checks, waitFor lets the main looper and background threads make progress.
 */
package com.gardatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardatec.android.oneclickpay.open.PayActivity;
import com.gardatec.android.oneclickpay.open.Tenpay;
import com.gardatec.android.oneclickpay.open.util.CommonUtils;
import com.gardatec.android.service.DownloadDialog;
import com.gardatec.stub.Gateway;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A merchant's app, hosted by Robolectric in place of Android: it pays an order through the SDK
 * against the gateway stand-in, then downloads a file with DownloadDialog. Run it with the README's
 * start command; JUnit is only how Robolectric is started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantApp {
    /**
     * Resource names of the panel's page layouts; run resolves each by name and prints only those
     * shown at that moment.
     */
    private static final String[] PAGES = { "tenpay_welcome_layout", "tenpay_bank_list_layout",
            "tenpay_new_card_layout", "tenpay_binded_pay_layout", "tenpay_card_expire_layout",
            "tenpay_fill_verify_code_layout", "tenpay_success_layout" };

    public static void main(String[] args) {
        Result result = new JUnitCore().run(MerchantApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 when every test passed and 1 otherwise, after each failure's stack trace
        // has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Closing the gateway at the end closes its listening sockets, even when the run throws.
        try (Gateway gateway = Gateway.start()) {
            // The fee is in cents, so 9900 is 99.00. The token must equal the order argument given
            // to pay below, or the gateway answers that the order does not exist.
            gateway.addOrder("T0001", 9900, "会员月卡");
            gateway.addBank("CMB", "招商银行", true);
            // The gateway keys users as merchant id + "/" + user id, here "1900000109/user-42", so
            // these must match the pay call. The bank code must name a bank added before, or the
            // card gets no bank.
            gateway.bindCard("1900000109", "user-42", "CMB", "6225880212341234", "13912345678");

            // the merchant's app asks for the payment
            Application app = RuntimeEnvironment.getApplication();
            Tenpay.pay(app, "1900000109", "user-42", "T0001", "1765843200", "sign",
                    (retcode, retmsg) -> System.out.println("callback: " + retcode + " " + retmsg));
            // Android starts the activity the SDK asked for
            Intent intent = shadowOf(app).getNextStartedActivity();
            // setup() drives the activity through create, start, resume and becoming visible
            // before the checks below.
            PayActivity panel = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
            View logo = view(panel, "tenpay_bankcard_logo");
            // Waits until the welcome layout is hidden and the card logo has a background. If this
            // never happens, waitFor gives up after 20 seconds and the run reports whatever is
            // shown then.
            waitFor(() -> !view(panel, "tenpay_welcome_layout").isShown() && logo.getBackground() != null);
            for (String page : PAGES) {
                if (view(panel, page).isShown()) {
                    System.out.println("page shown: " + page);
                }
            }
            for (String text : new String[] { "tenpay_title", "tenpay_old_card_price_txt", "tenpay_old_card_desc_txt",
                    "tenpay_bankcard_bank_name", "tenpay_bankcard_bank_type", "tenpay_bankcard_tail" }) {
                System.out.println(text + ": " + ((TextView) view(panel, text)).getText());
            }
            System.out.println("screenshot: " + screenshot(panel, new File("target/pay-panel.png")));

            DownloadDialog download = new DownloadDialog(panel, "http://client.example/files/merchant-app.apk");
            download.show();
            // If the dialog starts no activity, getNextStartedActivity gives null and the printing
            // below throws, which fails the run.
            waitFor(() -> !download.isShowing());
            Intent installer = shadowOf(panel).getNextStartedActivity();
            System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " "
                    + installer.getType() + ", " + new File(installer.getData().getPath()).length() + " bytes");
        }
    }

    /**
     * findViewById gives null when no view with that id is in the current hierarchy, so callers
     * then throw on use.
     */
    private static View view(Activity activity, String id) {
        return activity.findViewById(CommonUtils.getResourceId(activity, id));
    }

    /**
     * Polls with a 20-second deadline and returns without saying whether the condition held, so
     * callers must check the state themselves. A condition that is already true returns at once
     * without idling the looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks that are due now, then sleeps 20 ms so worker threads can
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Draws the window's decor view at its laid-out size; the native graphics mode on the class is
     * what makes the drawing produce real pixels. The view must already have a size, since a 0
     * width or height makes createBitmap throw. The target folder must exist, or FileOutputStream
     * throws.
     */
    private static String screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gives the path and size, for example "target/pay-panel.png (320x480)".
        return file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }
}
