/*
 * Sends a bank-card query for the token in the given JSON params and hands the parsed reply to the
 * holder's callback. run() builds the query string from fixed fields, the token and device info
 * from RequestHelper, and posts it to a fixed HTTPS endpoint. The Wi-Fi state decides how the
 * HttpPostRequest is set up, and RequestHelper.parseResponse turns the returned Bundle into a
 * JSONObject.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;
import android.os.Bundle;

import com.gardatec.android.http.HttpPostRequest;

import org.json.JSONObject;

final class BankCardQueryTask extends RequestTask
{
    private QueryBankCardThread holder;
    private final Context context;
    private final JSONObject params;

    BankCardQueryTask(QueryBankCardThread holder, JSONObject params, Context context)
    {
        this.holder = holder;
        this.params = params;
        this.context = context;
    }

    public final void run()
    {
        // With no params nothing is sent and the callback is never invoked, so a caller waiting on
        // it gets no answer.
        if (params == null) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("query_type=PAY&pay_type=FASTPAY&card_type=ALL&unbind_flag=1&");
        query.append("token_id");
        query.append("=");
        // optString gives an empty value when token_id is absent, so the request is still sent
        // with an empty token.
        query.append(params.optString("token_id"));
        query.append("&");
        query.append(RequestHelper.getDeviceInfo(context));
	    StringBuilder sb = new StringBuilder();
	    sb.append("https://client.example/cgi-bin/clientv1.0/wal_bank_query.cgi?ver=2.0&chv=3&");
	    sb.append(query.toString());
	    String url = sb.toString();
        httpRequest = new HttpPostRequest(RequestHelper.isWifiConnected(context));
        Bundle response = httpRequest.execute(url);
        JSONObject result = RequestHelper.parseResponse(response, -1);
        // The callback is read from the holder only after the blocking request returns, so a
        // callback set or cleared meanwhile is the one that counts.
        if (holder.callback != null)
        {
            holder.callback.onResult(result);
        }
    }
}
