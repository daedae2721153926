/*
 * Turns a bank-list response into the two card lists on the pay screen. Once the response is
 * non-empty and its retcode is "0", it switches the layouts to the bank-list view. It then splits
 * the enabled entries into credit and debit lists held on the activity, and binds each list to its
 * own adapter and click listener. The listeners look up entries by position in those same activity
 * lists, so each list and its adapter must be set up together.
 */
package com.gardatec.android.oneclickpay.open;

import java.util.ArrayList;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

final class BankListResultHandler implements Runnable {
    /**
     * Package-visible so the click listeners built below can reach the activity through
     * handler.panel.
     */
    PayPanel panel;
    private final JSONObject result;

    BankListResultHandler(PayPanel panel, JSONObject result) {
        this.panel = panel;
        this.result = result;
    }

    @Override
    public final void run() {
        // If the helper reports the response as empty, nothing else runs.
        if (RequestHelper.handleEmptyResponse(panel.activity, result)) {
            return;
        }
        String rc = result.optString("retcode");
        if (!"0".equals(rc)) {
            panel.activity.showPayErrorDialog(rc,
                    result.optString("retmsg"));
            return;
        }
        panel.activity.welcomeLayout.setVisibility(View.GONE);
        panel.activity.titleBarLayout.setVisibility(View.VISIBLE);
        panel.activity.fillBankInfoLayout.setVisibility(View.VISIBLE);
        panel.activity.bankListLayout.setVisibility(View.VISIBLE);

        panel.activity.newCardLayout.setVisibility(View.GONE);
        panel.activity.priceProductLayout.setVisibility(View.GONE);

        // Fresh lists replace any earlier ones, so a repeated response does not add to entries
        // from a previous list.
        panel.activity.debitCards = new ArrayList<JSONObject>();
        panel.activity.creditCards = new ArrayList<JSONObject>();

        try {
            JSONArray array = result.getJSONArray("banklist");
            if (array != null) {
                int l = array.length();
                for (int index = 0; index < l; index++) {
                    JSONObject bank = array.getJSONObject(index);
                    String disabled = bank.optString("disabled");
                    // optString gives "" for a missing key, so an entry with no "disabled" key
                    // counts as enabled. Any other value, such as "1", drops the entry. Entries
                    // whose type is neither of the two unbind types are skipped as well.
                    if (disabled.length() == 0 || disabled.equals("0")) {
						String type = bank.optString("type");
						if (type.equals("FASTPAY_CREDIT_UNBIND")) {
							panel.activity.creditCards.add(bank);
						} else {
							if (type.equals("FASTPAY_DEBIT_UNBIND"))
								panel.activity.debitCards.add(bank);
						}

                    }
                }
            }
        } catch (JSONException e) {
            // By this point the layouts have already switched, but no adapters are set, so the
            // dialog is shown over an unbound list.
            e.printStackTrace();
            panel.activity.showPayErrorDialog("-1", "很抱歉，数据异常，请稍后重试。");
            return;
        }
        BankCardAdapter debitListAdapter = new BankCardAdapter(panel.activity
                .getApplicationContext(), panel.activity.debitCards);
        BankCardAdapter creditListAdapter = new BankCardAdapter(panel.activity
                .getApplicationContext(), panel.activity.creditCards);

        panel.activity.debitBankList.setAdapter(debitListAdapter);
        panel.activity.creditBankList.setAdapter(creditListAdapter);

        // Each listener gets this handler so it can reach the activity's lists when an item is
        // clicked.
        panel.activity.debitBankList
                .setOnItemClickListener(new DebitCardClickListener(this));

        panel.activity.creditBankList.setOnItemClickListener(new CreditCardClickListener(
                this));
    }
}
