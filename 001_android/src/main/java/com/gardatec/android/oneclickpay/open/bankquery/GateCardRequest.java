/*
 * Sends one request to the gate card endpoint. bargainor_id, user_id, token_id, an optional
 * bank_type, timestamp and sign from the parameter object, plus device details, are joined into
 * one query, passed through RequestHelper.encryptParams with sequence 0 and posted. The parsed
 * reply goes to the holder's callback, if one is set, and may be null.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;
import android.os.Bundle;

import com.gardatec.android.http.HttpPostRequest;

import org.json.JSONObject;

final class GateCardRequest extends RequestTask {
    private GateCardCallbackHolder holder;
    private final JSONObject params;
    private final Context context;

    GateCardRequest(GateCardCallbackHolder holder, JSONObject params, Context context) {
        this.holder = holder;
        this.params = params;
        this.context = context;
    }

    @Override
    public final void run() {
        // A null parameter object sends nothing and never calls the callback.
        if (params == null) {
            return;
        }
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("bargainor_id");
        queryStr.append("=");
        queryStr.append(params.optString("bargainor_id"));
        queryStr.append("&");
        queryStr.append("user_id");
        queryStr.append("=");
        queryStr.append(params.optString("user_id"));
        queryStr.append("&");
        queryStr.append("token_id");
        queryStr.append("=");
        queryStr.append(params.optString("token_id"));
        queryStr.append("&");
        // bank_type is left out when it is absent or empty; the other keys are always sent, as
        // empty values if missing.
        if (params.optString("bank_type").length() > 0) {
            queryStr.append("bank_type");
            queryStr.append("=");
            queryStr.append(params.optString("bank_type"));
            queryStr.append("&");
        }
        queryStr.append("timestamp");
        queryStr.append("=");
        queryStr.append(params.optString("timestamp"));
        queryStr.append("&");
        queryStr.append("sign");
        queryStr.append("=");
        queryStr.append(params.optString("sign"));
        queryStr.append("&");
        queryStr.append(RequestHelper.getDeviceInfo(context));
        // There is no trans_seq or skey here; 0 is used both for encryption and in parseResponse,
        // so the reply is read with the same value.
        String mergedParams = RequestHelper.encryptParams(0, queryStr.toString());
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append("cl.gardatec.com");
        url.append("/cgi-bin/");
        url.append("clientv1.0");
        url.append("/freepay_gate_card.cgi?ver=2.0&chv=3");
        url.append("&req_text=");
        url.append(mergedParams);
        httpRequest = new HttpPostRequest(RequestHelper.isWifiConnected(context));
        Bundle data = httpRequest.execute(url.toString());
        JSONObject jsonResp = RequestHelper.parseResponse(data, 0);
        if (holder.callback != null) {
            holder.callback.onResult(jsonResp);
        }
    }
}
