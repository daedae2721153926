package com.gardatec.android.oneclickpay.open.bankquery;

import org.json.JSONObject;

/**
 * Receives the parsed answer of a request; the result is null when the answer could not be read.
 */
public interface PayResultCallback {
    void onResult(JSONObject result);
}
