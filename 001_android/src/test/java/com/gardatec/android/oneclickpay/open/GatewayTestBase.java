/*
 * Shared fixture for Robolectric tests of the pay panel. Before each test a gateway is started
 * holding one order priced 12345, and it is closed after the test. The pay helpers launch
 * PayActivity through the static pay entry point with a callback that stores the result code and
 * message in retcode and retmsg, which tests then assert on. Gateway answers arrive on other
 * threads, so waitFor repeatedly idles the main looper and polls a condition. The view, press,
 * dialog and click helpers drive widgets, the panel's number keyboard and alert dialogs from
 * there.
 */
package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;
import com.gardatec.stub.Gateway;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the gateway stand-in with an order and opens the pay panel as a merchant app would. */
public abstract class GatewayTestBase {
    static final String MERCHANT = "1900000109";
    static final String ORDER = "T20261216001";

    protected Gateway gateway;
    /**
     * Set by callback on each result. Tests set retcode back to null before a second call so that
     * waitFor sees the new answer and not the old one.
     */
    protected String retcode, retmsg;

    @Before
    public void startGateway() throws Exception {
        gateway = Gateway.start();
        gateway.addOrder(ORDER, 12345, "测试商品");
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    protected final IPayCallback callback = (code, msg) -> {
        retcode = code;
        retmsg = msg;
    };

    protected PayActivity pay(String userId, String bankType) {
        return pay(userId, ORDER, bankType);
    }

    protected PayActivity pay(String userId, String order, String bankType) {
        Application app = RuntimeEnvironment.getApplication();
        // This call only starts an activity, and Robolectric records the intent instead of running
        // it. The next lines take that intent and build the activity with setup(), which runs it
        // through resume.
        Tenpay.pay(app, MERCHANT, userId, order, bankType, "1765843200", "sign", callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, started).setup().get();
        // Returns once the welcome layout is hidden or an alert dialog is up, so a test continues
        // after the first answer whether it led to a page or to an error dialog.
        waitFor(() -> !activity.welcomeLayout.isShown() || dialogShowing());
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" after 20 seconds. The condition is checked after each idle so
        // that work posted to the main looper from worker threads has run. The 20 ms sleep gives
        // those threads time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static boolean dialogShowing() {
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    protected static boolean selected(TabTitle tab) {
        // A tab counts as selected only when the text of its first child has this exact color. Any
        // other color gives false.
        return ((TextView) tab.getChildAt(0)).getCurrentTextColor() == 0xff2aacdc;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(android.app.Activity activity, String id) {
        return (T) activity.findViewById(CommonUtils.getResourceId(activity, id));
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Points the number keyboard at the field and presses keys: digits, X, and &lt; for delete. */
    protected static void press(PayActivity activity, EditText field, String keys) {
        // Hides the system keyboard, then focuses and clicks the field so the panel's number
        // keyboard serves it. The 500 ms idle lets delayed UI work settle before keys are pressed.
        activity.hideKeyboard(false);
        field.requestFocus();
        field.performClick();
        idleFor(500);
        for (char key : keys.toCharArray()) {
            // '<' becomes key suffix d and 'X' becomes x, and a digit is its own suffix. So "12X<"
            // clicks tenpay_keyboard_1, _2, _x and _d in that order.
            String name = key == '<' ? "d" : key == 'X' ? "x" : String.valueOf(key);
            activity.numKeyboard.findViewById(CommonUtils.getResourceId(activity, "tenpay_keyboard_" + name)).performClick();
        }
    }

    protected static AlertDialog dialog(String message) {
        // Takes the latest alert dialog and asserts that it is showing with exactly this message,
        // so an older dialog still open would not satisfy it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs what the button handler posted, such as finishing the
        // activity or firing the callback.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
