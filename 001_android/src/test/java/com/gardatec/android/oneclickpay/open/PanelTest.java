/*
 * Tests the pay panel's back navigation and abandon dialog, the agreement page, the service phone
 * link, the bind-status query, unbinding, and the bank logo cache. Most tests open a debit bank
 * form through newCardForm and find views by their text with withText. The bind tests call the
 * static entry points directly and poll until the callback sets retcode.
 */
package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatec.android.oneclickpay.open.util.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelTest extends GatewayTestBase {

    private PayActivity newCardForm() {
        gateway.addBank("ICBC", "工商银行", false);
        PayActivity activity = pay("carol", null);
        waitFor(() -> activity.bankListLayout.isShown());
        // Clicks credit and then debit so the tab switch runs before the only bank, added as
        // debit, is picked from the debit list.
        activity.creditTab.performClick();
        activity.debitTab.performClick();
        activity.debitBankList.performItemClick(null, 0, 0);
        return activity;
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals the string
     * exactly, returning null if none does. Buttons also match, being TextViews.
     */
    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backWalksThePagesThenAbandonReportsMinus5() {
        PayActivity activity = newCardForm();
        // Passes a null key event. Going back from the form returns to the bank list and restores
        // the panel title.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.bankListLayout.isShown());
        assertFalse(activity.newCardLayout.isShown());
        assertEquals("银行卡一键支付", activity.titleView.getText().toString());
        ((ImageButton) view(activity, "tenpay_back_btn")).performClick();
        // The negative button keeps the activity open. The positive button on the second try
        // finishes it and reports -5.
        click(dialog("确定放弃本次支付？"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        ((ImageButton) view(activity, "tenpay_back_btn")).performClick();
        click(dialog("确定放弃本次支付？"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("-5", retcode);
        assertEquals("用户取消支付", retmsg);
    }

    @Test
    public void protocolLinkOpensTheAgreementWhoseBackButtonClosesIt() {
        PayActivity activity = newCardForm();
        withText(activity.getWindow().getDecorView(), "《银行卡一键支付服务协议》").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), started.getComponent().getClassName());
        // The protocol activity is built from the captured intent, and its progress dialog shows
        // until the web view client reports that the page finished.
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, started).setup().get();
        assertTrue(protocol.progressDialog.isShowing());
        String url = shadowOf(protocol.webView).getLastLoadedUrl();
        assertNotNull(url);
        // onPageFinished is called by hand with the URL the shadow web view recorded, which closes
        // the progress dialog.
        shadowOf(protocol.webView).getWebViewClient().onPageFinished(protocol.webView, url);
        assertFalse(protocol.progressDialog.isShowing());
        ((ImageButton) view(protocol, "tenpay_protocol_back_btn")).performClick();
        assertTrue(protocol.isFinishing());
    }

    @Test
    public void servicePhoneStartsADialIntent() {
        PayActivity activity = newCardForm();
        // The text must match exactly, label included. The click starts a dial intent carrying the
        // number as a tel: URI.
        withText(activity.getWindow().getDecorView(), "客服电话：0000-00000000").performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0000-00000000", dial.getDataString());
    }

    @Test
    public void queryPayBindStatusReportsTheBindState() {
        gateway.addBank("CMB", "招商银行", true);
        Tenpay.queryPayBindStatus(RuntimeEnvironment.getApplication(), MERCHANT, "dave", "1765843200", "sign", callback);
        // The query answers through the callback from another thread, and the unbound state comes
        // back as the message 未绑定.
        waitFor(() -> retcode != null);
        assertEquals("未绑定", retmsg);
        gateway.bindCard(MERCHANT, "dave", "CMB", "6225880212341234", "13912345678");
        // Cleared so this waitFor waits for the second answer instead of returning on the first.
        retcode = null;
        Tenpay.queryPayBindStatus(RuntimeEnvironment.getApplication(), MERCHANT, "dave", "1765843200", "sign", callback);
        waitFor(() -> retcode != null);
        assertEquals("0", retcode);
        assertEquals("已绑定", retmsg);
    }

    @Test
    public void closePayBindUnbindsTheUser() {
        gateway.addBank("CMB", "招商银行", true);
        gateway.bindCard(MERCHANT, "dave", "CMB", "6225880212341234", "13912345678");
        Tenpay.closePayBind(RuntimeEnvironment.getApplication(), MERCHANT, "dave", ORDER, "1765843200", "sign", callback);
        waitFor(() -> retcode != null);
        assertEquals("0", retcode);
        assertTrue(gateway.cards(MERCHANT, "dave").isEmpty());
        // The order passed to closePayBind is sent to the gateway as token_id.
        assertEquals(ORDER, gateway.lastRequest("freepay_close_bind.cgi").get("token_id"));
        retcode = null;
        Tenpay.closePayBind(RuntimeEnvironment.getApplication(), MERCHANT, "dave", ORDER, "1765843200", "sign", callback);
        waitFor(() -> retcode != null);
        // A second unbind, with no cards left, returns this code instead of 0.
        assertEquals("20270011", retcode);
    }

    /**
     * ImageLoader keeps its singleton in a static field named instance. Nulling it by reflection
     * keeps the next getInstance from reusing the previous loader object.
     */
    private static void newImageLoader() throws Exception {
        java.lang.reflect.Field instance = ImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void bankLogoIsDownloadedCachedAndShown() throws Exception {
        newImageLoader();
        gateway.addBank("CMB", "招商银行", true);
        gateway.bindCard(MERCHANT, "erin", "CMB", "6225880212341234", "13912345678");
        PayActivity activity = pay("erin", null);
        ImageView logo = view(activity, "tenpay_bankcard_logo");
        waitFor(() -> logo.getBackground() instanceof BitmapDrawable);
        // The logo is written to the cache dir under the bank code plus .png.
        assertTrue(new File(activity.getCacheDir(), "CMB.png").length() > 0);
        // a new process finds the file in its cache, with the gateway gone
        gateway.close();
        newImageLoader();
        ImageView again = new ImageView(activity);
        // With the gateway closed, the logo can only come from CMB.png. No wait follows, so the
        // background must be set before displayImage returns.
        ImageLoader.getInstance(activity).displayImage("CMB", again);
        assertTrue(again.getBackground() instanceof BitmapDrawable);
    }
}
