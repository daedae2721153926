/*
 * Tests the new-card path of the pay panel against the gateway. It covers the bank list with its
 * credit and debit tabs, the card form typed through the panel's number keyboard, and field checks
 * that each raise their own toast. It also covers the SMS code step that stores the card, and a
 * bank given up front that either opens its form or ends in a dialog with a result code. Banks are
 * added to the gateway before pay is called. A true third argument to addBank puts the bank on the
 * credit tab, as the list counts below show.
 */
package com.gardatec.android.oneclickpay.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewCardTest extends GatewayTestBase {

    @Test
    public void bankListTabsAndPickingABank() {
        gateway.addBank("CMB", "招商银行", true);
        gateway.addBank("ICBC", "工商银行", false);
        // A null bank type sends the user to the bank list instead of a form.
        PayActivity activity = pay("alice", null);
        waitFor(() -> activity.bankListLayout.isShown());
        // The order fee of 12345 from the base class is shown as 123.45元.
        assertEquals("123.45元", activity.newCardPriceTxt2.getText().toString());
        // Only CMB was added with true, so the credit list holds one bank and ICBC sits on the
        // debit tab.
        assertEquals(1, activity.creditBankList.getAdapter().getCount());
        assertTrue(activity.creditBankList.isShown() && selected(activity.creditTab));
        activity.debitTab.performClick();
        assertTrue(activity.debitBankList.isShown() && selected(activity.debitTab));
        assertFalse(activity.creditBankList.isShown() || selected(activity.creditTab));
        activity.debitBankList.performItemClick(null, 0, 0);
        assertTrue(activity.newCardLayout.isShown());
        assertEquals("工商银行", activity.titleView.getText().toString());
        // A debit card form hides the CVV and expiry fields, while the credit form used by the
        // next tests shows them.
        assertFalse(activity.cardCvvEdt.isShown() || activity.cardExpireEdt.isShown());
    }

    @Test
    public void aUserListedWithoutACardGetsTheBankListToo() throws Exception {
        gateway.addBank("CMB", "招商银行", true);
        PayActivity activity = pay("alice", null);
        waitFor(() -> activity.bankListLayout.isShown());
        // Hides the list, then feeds onResult an answer with an empty cards array but one listed
        // user. The panel must bring back the bank list and not the bound-card page.
        activity.bankListLayout.setVisibility(View.GONE);
        new CardPaymentPanel(activity).onResult(new JSONObject(
                "{\"retcode\":\"0\",\"total_fee\":\"12345\",\"cards\":[],\"users\":[{\"uin\":\"10001\"}]}"));
        waitFor(() -> activity.bankListLayout.isShown());
        assertFalse(activity.bindedPayLayout.isShown());
    }

    private PayActivity newCardForm() {
        gateway.addBank("CMB", "招商银行", true);
        PayActivity activity = pay("alice", null);
        waitFor(() -> activity.bankListLayout.isShown());
        activity.creditBankList.performItemClick(null, 0, 0);
        return activity;
    }

    private static void fill(PayActivity activity, String card, String expiry, String cvv, String name, String id,
            String phone) {
        activity.cardNumberEdt.setText(card);
        activity.cardExpireEdt.setText(expiry);
        activity.cardCvvEdt.setText(cvv);
        ((EditText) view(activity, "tenpay_true_name_edt")).setText(name);
        activity.peopleIdEdt.setText(id);
        activity.mobilePhoneEdt.setText(phone);
    }

    @Test
    public void newCardTypedWithTheNumberKeyboardGoesToTheSmsPage() {
        PayActivity activity = newCardForm();
        assertTrue(activity.cardCvvEdt.isShown() && activity.cardExpireEdt.isShown());
        press(activity, activity.cardNumberEdt, "6225880212345678");
        // The card field groups digits in fours as they are typed, and the expiry field puts a
        // slash after the month.
        assertEquals("6225 8802 1234 5678", activity.cardNumberEdt.getText().toString());
        press(activity, activity.cardExpireEdt, "1230");
        assertEquals("12/30", activity.cardExpireEdt.getText().toString());
        press(activity, activity.cardCvvEdt, "123");
        // Rewrites the typed values unchanged and sets the name, leaving ID and phone empty for
        // the keyboard steps below.
        fill(activity, activity.cardNumberEdt.getText().toString(), "12/30", "123", "张三", "", "");
        Button next = view(activity, "tenpay_fill_bank_next_btn");
        // The button stays disabled while the ID and phone fields are empty.
        assertFalse(next.isEnabled());
        press(activity, activity.peopleIdEdt, "11010519491231002X");
        press(activity, activity.mobilePhoneEdt, "13800138000");
        assertTrue(next.isEnabled());
        next.performClick();
        waitFor(() -> activity.fillVerifyCodeLayout.isShown());
        assertFalse(activity.fillBankInfoLayout.isShown());
        // The phone is masked to its first three and last four digits, and the card shows its bank
        // and last four digits.
        assertEquals("短信验证码已发送至手机：138****8000", activity.verifyInfoTxt.getText().toString());
        assertEquals("招商银行 尾号5678", activity.verifyCardInfoTxt.getText().toString());
        // The gateway generated a six-digit code for that phone, and the test reads it back to
        // type it in.
        assertEquals(6, gateway.smsCode("13800138000").length());
        Map<String, String> sent = gateway.lastRequest("freepay_request_card.cgi");
        assertEquals("6225880212345678", sent.get("bank_card_id"));
        // The expiry typed as MM/YY, 12/30, is sent as YYMM, 3012.
        assertEquals("3012", sent.get("valid_thru"));
        assertEquals("11010519491231002X", sent.get("identify_card"));
        activity.verifyCodeEdt.setText(gateway.smsCode("13800138000"));
        ((Button) view(activity, "tenpay_fill_verify_code_btn")).performClick();
        waitFor(() -> activity.successLayout.isShown());
        assertTrue(activity.successNewCardTips.isShown());
        // Once the code is accepted, the gateway holds the card under this merchant and user.
        assertEquals("6225880212345678", gateway.cards(MERCHANT, "alice").get(0).number);
    }

    @Test
    public void numberKeyboardTypesXOnlyForTheIdNumberAndDeletes() {
        PayActivity activity = newCardForm();
        // '<' deletes the last character, so "12X3" becomes "12X" and the ID field keeps the X.
        press(activity, activity.peopleIdEdt, "12X3<");
        assertEquals("12X", activity.peopleIdEdt.getText().toString());
        // The phone field ignores X, leaving "139".
        press(activity, activity.mobilePhoneEdt, "139X");
        assertEquals("139", activity.mobilePhoneEdt.getText().toString());
        assertFalse(activity.numKeyboard.isShown());
        press(activity, activity.cardNumberEdt, "12345<");
        // After the delete the field reads "1234", with no trailing group space left behind.
        assertEquals("1234", activity.cardNumberEdt.getText().toString());
    }

    @Test
    public void eachWrongFieldShowsItsToast() {
        PayActivity activity = newCardForm();
        Button next = view(activity, "tenpay_fill_bank_next_btn");
        // Each row is card, expiry, CVV, name, ID, phone and the expected toast, with one bad
        // field per row. The bad fields are a 12-digit card, month 13, a 2-digit CVV, a
        // one-character name, an ID with its last digit changed, a 17-character ID, and a phone
        // starting with 2.
        String[][] cases = {
                { "622588021234", "12/30", "123", "张三", "440301199001011234", "13800138000", "请检查银行卡号是否输入正确！" },
                { "6225880212345678", "13/30", "123", "张三", "440301199001011234", "13800138000", "请检查有效期是否输入正确！" },
                { "6225880212345678", "12/30", "12", "张三", "440301199001011234", "13800138000", "请检查CVV是否输入正确！" },
                { "6225880212345678", "12/30", "123", "张", "440301199001011234", "13800138000", "请检查真实姓名是否输入正确！" },
                { "6225880212345678", "12/30", "123", "张三", "440301199001011235", "13800138000", "请检查身份证号是否输入正确！" },
                { "6225880212345678", "12/30", "123", "张三", "44030119900101123", "13800138000", "请检查身份证号是否输入正确！" },
                { "6225880212345678", "12/30", "123", "张三", "11010519491231002X", "23800138000", "请检查手机号是否输入正确！" },
        };
        for (String[] c : cases) {
            // The same form is refilled for every row, so a failed check must leave the form open
            // for the next row.
            fill(activity, c[0], c[1], c[2], c[3], c[4], c[5]);
            next.performClick();
            assertEquals(c[6], ShadowToast.getTextOfLatestToast());
        }
        // No bad row may reach the gateway's card request.
        assertEquals(null, gateway.lastRequest("freepay_request_card.cgi"));
    }

    @Test
    public void preselectedBankOpensItsFormOrEndsInTheErrorDialog() {
        // The dialog shows a limit of 10000 as 100元. The order of 12345 is over ABC's 10000 limit
        // but within CMB's 20000.
        gateway.addBank("CMB", "招商银行", true).onceLimit = 20000;
        gateway.addBank("BOC", "中国银行", false).disabled = true;
        gateway.addBank("ABC", "农业银行", false).onceLimit = 10000;
        PayActivity activity = pay("alice", "CMB");
        // A usable bank type skips the list and opens that bank's form with the price shown.
        assertTrue(activity.newCardLayout.isShown() && activity.priceProductLayout.isShown());
        assertFalse(activity.bankListLayout.isShown());
        assertEquals("123.45元", activity.newCardPriceTxt.getText().toString());
        assertEquals("招商银行", activity.titleView.getText().toString());

        PayActivity disabled = pay("alice", "BOC");
        click(dialog("很抱歉，当前选择银行正在维护中，请稍后重试。"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the maintenance dialog for a disabled bank finishes the activity and reports
        // -4.
        assertTrue(disabled.isFinishing());
        assertEquals("-4", retcode);

        pay("alice", "ABC");
        click(dialog("订单金额已超过该卡支付限额(100元/笔)"), DialogInterface.BUTTON_POSITIVE);
        // ABC's limit is below the order, so the result is -3.
        assertEquals("-3", retcode);
    }
}
