/*
 * Not a thread itself: each execute call starts a new thread that runs a bank card query task for
 * this holder.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;

import org.json.JSONObject;

public class QueryBankCardThread extends BankQueryBase {
    @Override
    public void execute(Context context, int type, JSONObject params) {
        new Thread(new BankCardQueryTask(this, params, context)).start();
    }
}
