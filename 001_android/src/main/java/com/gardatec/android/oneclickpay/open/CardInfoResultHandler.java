/*
 * Applies a card-info response to the pay activity. On retcode "0" it hides the keyboard, stores
 * the response as bankInfo and fills every price and description label. With hasBankType set, it
 * takes the first entry of "cards" and checks that the card is enabled and within its per-payment
 * limit. It then shows the new-card form when there are no users, or the bound-card view followed
 * by security verification. Without hasBankType, it picks the first card and its matching user. If
 * either array is empty, it instead starts a bank query carrying only the token id. Any failure
 * shows an error dialog and stops.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

final class CardInfoResultHandler implements Runnable {

    private CardPaymentPanel panel;
    private final JSONObject result;

    CardInfoResultHandler(CardPaymentPanel panel, JSONObject result) {
        this.panel = panel;
        this.result = result;
    }

    @Override
    public final void run() {
        // A null result falls through to the generic data-error dialog at the end.
        if (this.result != null) {
            String rc = this.result.optString("retcode");
            if ("0".equals(rc)) {

                InputMethodManager imm = (InputMethodManager) panel.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(panel.activity.cardNumberEdt.getWindowToken(), 0);

                panel.activity.bankInfo = result;
                String totalFeeStr = result.optString("total_fee");
                // The same formatted amount string goes into every price label below, so all of
                // them show the same text.
                totalFeeStr = CommonUtils.formatMoney(totalFeeStr, 0) + "元";
                String desc = result.optString("desc");
                panel.activity.newCardPriceTxt.setText(totalFeeStr);
                panel.activity.newCardDescTxt.setText(desc);
                panel.activity.newCardPriceTxt2.setText(totalFeeStr);
                panel.activity.newCardDescTxt2.setText(desc);

                panel.activity.oldCardPriceTxt.setText(totalFeeStr);
                panel.activity.oldCardDescTxt.setText(desc);

                panel.activity.successProductDesc.setText("商品名称 :  "+ desc);
                panel.activity.successAmountDesc.setText(totalFeeStr);
                
                // The save checkbox shows only when show_savecheckbox is "1". A missing key
                // defaults to "0", which hides it.
                if ("1".equals(panel.activity.bankInfo.optString("show_savecheckbox", "0")))
                    panel.activity.agreeProtocolCheckBox.setVisibility(View.VISIBLE);
                else
                    panel.activity.agreeProtocolCheckBox.setVisibility(View.GONE);

                // optJSONArray returns null for a missing or non-array key, so both arrays are
                // null-checked before use.
                JSONArray cardArray = panel.activity.bankInfo.optJSONArray("cards");
                JSONArray userArray = panel.activity.bankInfo.optJSONArray("users");
				if (panel.activity.hasBankType) {
					if (cardArray == null || cardArray.length() == 0) {
						panel.activity.showPayErrorDialog("-1",
								"很抱歉，查询当前选择银行信息出错，请稍后重试。");
						return;
					}

					try {
						panel.activity.selectedBankInfo = cardArray
								.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
						panel.activity.showPayErrorDialog("-1",
								"很抱歉，查询当前选择银行信息出错。");
						return;
					}
					// A missing "disabled" defaults to "0", so only an explicit "1" blocks the
					// bank.
					String isDisabled = panel.activity.selectedBankInfo.optString("disabled", "0");
					if ("1".equals(isDisabled))
					{
						panel.activity.showPayErrorDialog("-4",  "很抱歉，当前选择银行正在维护中，请稍后重试。");
						return;
					}
					
					// A limit of 0 or a missing limit skips the check. For example, a limit of
					// 50000 with a total of 60000 fails, and the message shows 50000/100 = 500.
					// The division is integer division, so a limit of 50050 also shows 500.
					long onceLimit = panel.activity.selectedBankInfo.optLong("pay_oncelimit", 0);
					long totalFee = panel.activity.bankInfo.optLong("total_fee");
					if (onceLimit != 0 && totalFee > onceLimit)
					{
						panel.activity.showPayErrorDialog("-3",  "订单金额已超过该卡支付限额(" + (onceLimit/100) + "元/笔)");
						return;
					}

					panel.activity.cardName = panel.activity.selectedBankInfo.optString("name");
					panel.activity.titleView.setText(panel.activity.cardName);
					
					panel.activity.welcomeLayout.setVisibility(View.GONE);
					panel.activity.titleBarLayout.setVisibility(View.VISIBLE);
					panel.activity.bankListLayout.setVisibility(View.GONE);
					panel.activity.priceProductLayout.setVisibility(View.VISIBLE);

					// With no users, the new-card form opens. The CVV and expiry fields appear
					// only when needcvv or needthru is "1".
					if (userArray == null || userArray.length() == 0)
					{
						panel.activity.fillBankInfoLayout.setVisibility(View.VISIBLE);
						panel.activity.newCardLayout.setVisibility(View.VISIBLE);
						
						String needcvv = panel.activity.selectedBankInfo.optString("needcvv");
						if ("1".equals(needcvv))
							panel.activity.cardCvvEdt.setVisibility(View.VISIBLE);
						else
							panel.activity.cardCvvEdt.setVisibility(View.GONE);							
						
						String needthru = panel.activity.selectedBankInfo.optString("needthru");
						if ("1".equals(needthru))
							panel.activity.cardExpireEdt.setVisibility(View.VISIBLE);
						else
							panel.activity.cardExpireEdt.setVisibility(View.GONE);							
						panel.activity.cardNumberEdt.requestFocus();
					}
					else
					{
						try
						{
							panel.activity.userInfo = userArray.getJSONObject(0);
						} catch (JSONException e) {
							e.printStackTrace();
							panel.activity.showPayErrorDialog("-1", "很抱歉，查询当前选择银行信息出错。");
							return;
						}

						panel.activity.bindedPayLayout.setVisibility(View.VISIBLE);
						// The bank name is the part of cardName before the first "-". For example,
						// "Bank-Card" gives "Bank". Because the test is pos > 0, a name with no
						// dash, or with a dash at index 0, is used whole.
						int pos = panel.activity.cardName.indexOf("-");
						if (pos > 0)
							panel.activity.oldCardInfo.setBankName(panel.activity.cardName.substring(0, pos));
						else
							panel.activity.oldCardInfo.setBankName(panel.activity.cardName);
						panel.activity.oldCardInfo.setBankCardTail(panel.activity.selectedBankInfo.optString("card_tail"));
					    panel.activity.oldCardInfo.setBankLogo(panel.activity.selectedBankInfo.optString("image_id"));
					    String type = panel.activity.selectedBankInfo.optString("type");
					    // Only type "CREDIT" is labelled as a credit card. Any other value,
					    // including a missing one, gets the debit-card label.
					    if (type.equals("CREDIT"))
					    	panel.activity.oldCardInfo.setBankType("信用卡");
						else
							panel.activity.oldCardInfo.setBankType("储蓄卡");
						
						if (panel.activity.userInfo != null)
							panel.activity.verifySecurity(panel.activity.userInfo.optString("uin"), panel.activity.userInfo.optString("safe_type"), 
									panel.activity.userInfo.optString("sec_key"), panel.activity.userInfo.optString("seed_time"), null);
					}
				
				} else {
					// Without a preselected bank and with no users or no bound card, payment is
					// submitted with only the token id, and no layout is set up here.
					if (userArray == null || userArray.length() == 0 || cardArray == null || cardArray.length() == 0) {
						
						// Any exception from put or from starting the query is only logged. The
						// method returns in either case.
						JSONObject sendObj = new JSONObject();
						try {
							sendObj.put("token_id", panel.activity.tokenId);
							panel.activity.startBankQuery(0, sendObj);
						} catch (Exception e1) {
							e1.printStackTrace();
						}																		
						
						return;
					}

					try {
						// The first card is taken, and userInfo is set to the user whose uin
						// matches that card's. If several users match, the last one wins. If none
						// match, userInfo is not assigned here.
						panel.activity.selectedBankInfo = cardArray.getJSONObject(0);
						String selectedBankUin = panel.activity.selectedBankInfo.optString("uin");
						int len = userArray.length();
						for (int i = 0; i < len; i++) {
							if (selectedBankUin.equals(userArray.getJSONObject(i).optString("uin"))) {
								panel.activity.userInfo = userArray.getJSONObject(i);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Clearing userInfo on a JSON error makes the verifySecurity call below
						// get skipped.
						panel.activity.userInfo = null;
					}

					panel.activity.welcomeLayout.setVisibility(View.GONE);
					panel.activity.titleBarLayout.setVisibility(View.VISIBLE);
					panel.activity.bindedPayLayout.setVisibility(View.VISIBLE);
					
					panel.activity.fillBankInfoLayout.setVisibility(View.GONE);
					
					panel.activity.cardName = panel.activity.selectedBankInfo.optString("name");
					panel.activity.titleView.setText(panel.activity.cardName);
					// bankType is taken from the card's code only on this path.
					panel.activity.bankType = panel.activity.selectedBankInfo.optString("code");
					int pos = panel.activity.cardName.indexOf("-");
					if (pos > 0)
						panel.activity.oldCardInfo.setBankName(panel.activity.cardName.substring(0, pos));
					else
						panel.activity.oldCardInfo.setBankName(panel.activity.cardName);
					panel.activity.oldCardInfo.setBankCardTail(panel.activity.selectedBankInfo.optString("card_tail"));
				    panel.activity.oldCardInfo.setBankLogo(panel.activity.selectedBankInfo.optString("image_id"));
				    String type = panel.activity.selectedBankInfo.optString("type");
				    if (type.equals("CREDIT"))
				    	panel.activity.oldCardInfo.setBankType("信用卡");
					else
						panel.activity.oldCardInfo.setBankType("储蓄卡");

					// Security verification runs only when a user was assigned above.
					if (panel.activity.userInfo != null)
						panel.activity.verifySecurity(panel.activity.userInfo.optString("uin"), panel.activity.userInfo.optString("safe_type"), 
								panel.activity.userInfo.optString("sec_key"), panel.activity.userInfo.optString("seed_time"), null);
				}
			}
            else 
            {
            	// A non-zero retcode shows the server's own code and message.
            	panel.activity.showPayErrorDialog(rc, result.optString("retmsg"));
            	return;
            }
        } else 
        {
        	panel.activity.showPayErrorDialog("-1", "很抱歉，数据异常，请稍后重试。");
        	return;
        }
    }
}
