/*
 * Robolectric tests that drive the pay panel against a stub gateway for a user whose card is
 * already bound. They cover paying through the SMS code page, expired and near-expiry cards, wrong
 * codes and send-again, card number checks, the success callback, gateway errors and the stored
 * device seed. The gateway, the helpers and the retcode and retmsg the callback received come from
 * GatewayTestBase.
 */
package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.gardatec.stub.Gateway;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoundCardTest extends GatewayTestBase {
    private Gateway.Card card;

    /**
     * Adds one bank to the stub and binds card 6225880212341234 with phone 13912345678 for bob;
     * the card object is kept so a test can mark it expired or near expiry before paying.
     */
    private void bindCard() {
        gateway.addBank("CMB", "招商银行", true);
        card = gateway.bindCard(MERCHANT, "bob", "CMB", "6225880212341234", "13912345678");
    }

    /**
     * With a bound card, opening the panel for bob must land on the bound card page.
     */
    private PayActivity boundCardPanel() {
        bindCard();
        PayActivity activity = pay("bob", null);
        assertTrue(activity.bindedPayLayout.isShown());
        return activity;
    }

    private static String text(PayActivity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * The page appears only after the card request thread's answer is posted, so the test waits
     * for it rather than checking at once.
     */
    private void smsPage(PayActivity activity) {
        waitFor(() -> activity.fillVerifyCodeLayout.isShown());
    }

    private void submitCode(PayActivity activity, String code) {
        activity.verifyCodeEdt.setText(code);
        Button submit = view(activity, "tenpay_fill_verify_code_btn");
        assertTrue(submit.isEnabled());
        submit.performClick();
    }

    @Test
    public void boundCardIsShownAndPayOpensTheSmsPage() {
        PayActivity activity = boundCardPanel();
        assertEquals("招商银行", text(activity, "tenpay_bankcard_bank_name"));
        assertEquals("信用卡", text(activity, "tenpay_bankcard_bank_type"));
        assertEquals("1234", text(activity, "tenpay_bankcard_tail"));
        assertEquals("123.45元", activity.oldCardPriceTxt.getText().toString());
        activity.confirmPayBtn.performClick();
        smsPage(activity);
        assertFalse(activity.bindedPayLayout.isShown());
        // The card name and the tail are joined as name-type plus the last four digits.
        assertEquals("招商银行-信用卡 尾号1234", activity.verifyCardInfoTxt.getText().toString());
        // The card request must name the bound card by its serial number.
        assertEquals(card.serialNo, gateway.lastRequest("freepay_request_card.cgi").get("bind_serialno"));
    }

    @Test
    public void expiredCardIsUpdatedThenPaid() {
        bindCard();
        // Marking the card expired makes the pay attempt end in the expiry dialog, whose positive
        // button opens the update page.
        card.expired = true;
        PayActivity activity = pay("bob", null);
        activity.confirmPayBtn.performClick();
        click(dialog("您尾号为1234的招商银行-信用卡已过期，如已收到并激活了新卡，请更新有效期后继续支付。"),
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.cardExpireLayout.isShown());
        Button submit = view(activity, "tenpay_expire_submit_btn");
        // Submit stays disabled until both expiry and CVV are filled.
        assertFalse(submit.isEnabled());
        BankCardValidThruEditText expiry = view(activity, "tenpay_update_card_expire_edt");
        expiry.setText("0931");
        ((TextView) view(activity, "tenpay_update_card_cvv_edt")).setText("456");
        assertTrue(submit.isEnabled());
        submit.performClick();
        smsPage(activity);
        Map<String, String> sent = gateway.lastRequest("freepay_request_card.cgi");
        // The update sends reset_flag 1, and the expiry typed as 0931 arrives as 3109, with its
        // two-digit halves swapped.
        assertEquals("1", sent.get("reset_flag"));
        assertEquals("3109", sent.get("valid_thru"));
        assertFalse(gateway.cards(MERCHANT, "bob").get(0).expired);
        submitCode(activity, gateway.smsCode("13912345678"));
        waitFor(() -> activity.successLayout.isShown());
    }

    @Test
    public void nearExpiryWarningCanBeSkipped() {
        bindCard();
        card.closeToExpired = true;
        PayActivity activity = pay("bob", null);
        activity.confirmPayBtn.performClick();
        // The negative button skips the update, so the card request goes out without reset_flag.
        click(dialog("您尾号为1234的招商银行-信用卡即将过期，如已收到并激活了新卡，请更新有效期后继续支付。"),
                DialogInterface.BUTTON_NEGATIVE);
        smsPage(activity);
        assertNull(gateway.lastRequest("freepay_request_card.cgi").get("reset_flag"));
    }

    @Test
    public void smsCodeWrongThenRightAndSendAgainCountsDown() {
        PayActivity activity = boundCardPanel();
        activity.confirmPayBtn.performClick();
        smsPage(activity);
        Button again = activity.sendAgainVerifyBtn;
        // Send-again starts disabled by the countdown; idling for 60000 ms lets the countdown run
        // out.
        assertFalse(again.isEnabled());
        idleFor(60000);
        assertTrue(again.isEnabled());
        String first = gateway.smsCode("13912345678");
        again.performClick();
        // A fresh SMS code and a label back at 59 show that the send-again answer came back and
        // the countdown began again.
        waitFor(() -> !first.equals(gateway.smsCode("13912345678")) && "重新发送(59)".equals(again.getText().toString()));
        assertFalse(again.isEnabled());

        // After send-again the first code is stale and is rejected; confirming the error dialog
        // keeps the panel open for another try.
        submitCode(activity, first);
        click(dialog("短信验证码错误，请重新输入"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        submitCode(activity, gateway.smsCode("13912345678"));
        waitFor(() -> activity.successLayout.isShown());
        assertFalse(activity.fillVerifyCodeLayout.isShown());
        // Only the current code completes the payment and marks the order paid in the stub.
        assertTrue(gateway.isPaid(ORDER));
    }

    @Test
    public void cardVerifyAsksForTheCardNumberToo() {
        PayActivity activity = boundCardPanel();
        // The flag is set after the panel has opened, so it takes effect in the card request
        // answer, which then shows the card number field.
        card.cardVerify = true;
        activity.confirmPayBtn.performClick();
        smsPage(activity);
        assertTrue(activity.oldCardWithBankVerifyLayout.isShown());
        activity.verifyCodeEdt.setText(gateway.smsCode("13912345678"));
        Button submit = view(activity, "tenpay_fill_verify_code_btn");
        // While card verification is required, the code alone does not enable submit; the card
        // number must be filled too.
        assertFalse(submit.isEnabled());
        ((TextView) view(activity, "tenpay_verify_card_id_edt")).setText("6225880212341234");
        submit.performClick();
        waitFor(() -> activity.successLayout.isShown());
    }

    @Test
    public void successReturnsToTheMerchantWithCode0() {
        PayActivity activity = boundCardPanel();
        activity.confirmPayBtn.performClick();
        smsPage(activity);
        submitCode(activity, gateway.smsCode("13912345678"));
        waitFor(() -> activity.successLayout.isShown());
        // Paying with a bound card saves no new card, so the saved-card tip stays hidden.
        assertFalse(activity.successNewCardTips.isShown());
        assertEquals("支付方式： 招商银行-信用卡 (****1234)", text(activity, "tenpay_success_pay_desc"));
        ((Button) view(activity, "tenpay_success_return_btn")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("0", retcode);
        assertEquals("支付成功", retmsg);
    }

    @Test
    public void gatewayErrorsEndInTheCallback() {
        // An expired order yields retcode 66210007; confirming the dialog finishes the panel and
        // hands that code to the callback.
        gateway.expireOrder(ORDER);
        PayActivity activity = boundCardPanel();
        activity.confirmPayBtn.performClick();
        click(dialog("付款安全期已过，请重新支付。"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("66210007", retcode);

        // An unknown order fails while the welcome page is still up and the title bar is hidden,
        // before any card page opens.
        PayActivity unknown = pay("bob", "NO-SUCH-ORDER", null);
        assertTrue(unknown.welcomeLayout.isShown());
        assertFalse(unknown.titleBarLayout.isShown());
        click(dialog("订单不存在"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
        assertEquals("66210010", retcode);
    }

    @Test
    public void deviceSeedIsStoredAndSignsTheNextPayment() {
        PayActivity activity = boundCardPanel();
        activity.confirmPayBtn.performClick();
        smsPage(activity);
        // The first payment has no stored seed, so its request carries device_safe_type 0.
        assertEquals("0", gateway.lastRequest("freepay_request_card.cgi").get("device_safe_type"));
        submitCode(activity, gateway.smsCode("13912345678"));
        waitFor(() -> activity.successLayout.isShown());

        gateway.addOrder("T2", 500, "第二单");
        PayActivity next = pay("bob", "T2", null);
        next.confirmPayBtn.performClick();
        waitFor(() -> next.fillVerifyCodeLayout.isShown());
        Map<String, String> sent = gateway.lastRequest("freepay_request_card.cgi");
        // After a success the stored seed marks the next request with type 1, a 32-character hex
        // device_sign and a non-empty seed time.
        assertEquals("1", sent.get("device_safe_type"));
        assertTrue(sent.get("device_sign").matches("[0-9a-f]{32}"));
        assertNotEquals("", sent.get("device_seed_time"));
    }
}
