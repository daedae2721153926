package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;

import org.json.JSONObject;

/**
 * Starts one request on its own thread and hands the answer to the listener.
 */
public abstract class BankQueryBase {
    PayResultCallback callback;

    public void setListener(PayResultCallback callback) {
        this.callback = callback;
    }

    public abstract void execute(Context context, int type, JSONObject params);
}
