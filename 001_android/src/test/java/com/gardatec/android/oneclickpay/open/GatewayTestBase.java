package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.gardatec.stub.Gateway;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the gateway stand-in with an order and opens the pay panel as a merchant app would. */
public abstract class GatewayTestBase {
    static final String MERCHANT = "1900000109";
    static final String ORDER = "T20261216001";

    protected Gateway gateway;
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
        Application app = RuntimeEnvironment.getApplication();
        Tenpay.pay(app, MERCHANT, userId, ORDER, bankType, "1765843200", "sign", callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, started).setup().get();
        waitFor(() -> !activity.welcomeLayout.isShown() || activity.isFinishing());
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) {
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

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE && view.isShown();
    }
}
