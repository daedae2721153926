/*
 * Builds one request for the card endpoint from a JSON parameter object, in one of two layouts
 * chosen by opCode. It appends device details, passes the combined text through
 * RequestHelper.encryptParams with the trans_seq value and posts it over HTTP.
 * RequestHelper.parseResponse turns the reply into JSON using the same trans_seq, and the result
 * goes to the holder's callback. The callback is read only after the request returns, so clearing
 * it beforehand drops the result, and it may receive null when the reply cannot be parsed.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.gardatec.android.http.HttpPostRequest;

import org.json.JSONObject;

final class CardRequestTask extends RequestTask {
    private CardRequestCallbackHolder holder;
    private final JSONObject params;
    /**
     * 0 and 1 select the two query layouts built in run().
     */
    private final int opCode;
    private final Context context;

    CardRequestTask(CardRequestCallbackHolder holder, JSONObject params, int opCode, Context context) {
        this.holder = holder;
        this.params = params;
        this.opCode = opCode;
        this.context = context;
    }

    @Override
    public final void run() {
        // Without parameters nothing is sent and the callback is never called.
        if (params == null) {
            return;
        }
        // optInt and optString return 0 and "" for absent keys, so a missing required field is
        // still sent as an empty value, such as "mobile=".
        int transSeq = params.optInt("trans_seq");
        String skey = params.optString("skey");
        String tokenId = params.optString("token_id");
        String bankType = params.optString("bank_type");
        String deviceSafeType = params.optString("device_safe_type");
        StringBuilder queryStr = null;
        switch (opCode) {
            case 0:
                String bankCardId = params.optString("bank_card_id");
                String trueName = params.optString("true_name");
                String identifyCard = params.optString("identify_card");
                String validThru = params.optString("valid_thru");
                String cvv2 = params.optString("cvv2");
                String phone = params.optString("mobile");
                // "1" is used only when the key is absent; an explicit empty string is sent as is.
                String isSaveUserInfo = params.optString("is_saveuserinfo", "1");
                // In this layout each pair ends with "&" except the last, so skipped optional
                // fields leave no double separator. Example: with an empty cvv2 the text reads
                // "...valid_thru=X&mobile=...".
                queryStr = new StringBuilder();
                queryStr.append("token_id");
                queryStr.append("=");
                queryStr.append(tokenId);
                queryStr.append("&");
                queryStr.append("bank_type");
                queryStr.append("=");
                queryStr.append(bankType);
                queryStr.append("&");
                queryStr.append("bank_card_id");
                queryStr.append("=");
                queryStr.append(bankCardId);
                queryStr.append("&");
                queryStr.append("true_name");
                queryStr.append("=");
                // Only the name goes through Uri.encode; every other value is inserted exactly as
                // given.
                queryStr.append(Uri.encode(trueName));
                queryStr.append("&");
                queryStr.append("identify_card");
                queryStr.append("=");
                queryStr.append(identifyCard);
                queryStr.append("&");
                if (validThru.length() > 0) {
                    queryStr.append("valid_thru");
                    queryStr.append("=");
                    queryStr.append(validThru);
                    queryStr.append("&");
                }
                if (cvv2.length() > 0) {
                    queryStr.append("cvv2");
                    queryStr.append("=");
                    queryStr.append(cvv2);
                    queryStr.append("&");
                }
                queryStr.append("mobile");
                queryStr.append("=");
                queryStr.append(phone);
                queryStr.append("&");
                queryStr.append("device_safe_type");
                queryStr.append("=");
                queryStr.append(deviceSafeType);
                queryStr.append("&");
                queryStr.append("is_saveuserinfo");
                queryStr.append("=");
                queryStr.append(isSaveUserInfo);
                break;
            case 1:
                String uin = params.optString("uin");
                String bindSerialno = params.optString("bind_serialno");
                String timestamp = params.optString("timestamp");
                String deviceSign = params.optString("device_sign");
                String deviceSeedTime = params.optString("device_seed_time");
                String resetFlag = params.optString("reset_flag");
                String validThruReset = params.optString("valid_thru");
                String cvv2Reset = params.optString("cvv2");
                // This layout puts "&" before each pair after the first, so it ends without a
                // trailing separator. Example: an empty timestamp with device_sign "abc" gives
                // "...device_safe_type=T&device_sign=abc".
                queryStr = new StringBuilder();
                queryStr.append("token_id");
                queryStr.append("=");
                queryStr.append(tokenId);
                queryStr.append("&");
                queryStr.append("uin");
                queryStr.append("=");
                queryStr.append(uin);
                queryStr.append("&");
                queryStr.append("bank_type");
                queryStr.append("=");
                queryStr.append(bankType);
                queryStr.append("&");
                queryStr.append("bind_serialno");
                queryStr.append("=");
                queryStr.append(bindSerialno);
                queryStr.append("&");
                queryStr.append("device_safe_type");
                queryStr.append("=");
                queryStr.append(deviceSafeType);
                if (timestamp.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("timestamp");
                    queryStr.append("=");
                    queryStr.append(timestamp);
                }
                if (deviceSign.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("device_sign");
                    queryStr.append("=");
                    queryStr.append(deviceSign);
                }
                if (deviceSeedTime.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("device_seed_time");
                    queryStr.append("=");
                    queryStr.append(deviceSeedTime);
                }
                if (resetFlag.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("reset_flag");
                    queryStr.append("=");
                    queryStr.append(resetFlag);
                }
                if (validThruReset.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("valid_thru");
                    queryStr.append("=");
                    queryStr.append(validThruReset);
                }
                if (cvv2Reset.length() > 0) {
                    queryStr.append("&");
                    queryStr.append("cvv2");
                    queryStr.append("=");
                    queryStr.append(cvv2Reset);
                }
                break;
            default:
                break;
        }
        // Neither layout ends with "&", so one is added here before the device fields from
        // RequestHelper.getDeviceInfo.
        queryStr.append("&");
        queryStr.append(RequestHelper.getDeviceInfo(context));
        // trans_seq must be the same here and in parseResponse below; both receive the same value,
        // which is 0 if the key was absent.
        String mergedParams = RequestHelper.encryptParams(transSeq, queryStr.toString());
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append("cl.gardatec.com");
        url.append("/cgi-bin/");
        url.append("clientv1.0");
        url.append("/freepay_request_card.cgi?ver=2.0&chv=3");
        url.append("&req_text=");
        url.append(mergedParams);
        // skey goes on the URL outside the encrypted req_text and is not URL-encoded here.
        url.append("&skey=");
        url.append(skey);
        // The HTTP client is stored in the inherited httpRequest field and is told whether Wi-Fi
        // is connected at the moment of the call.
        httpRequest = new HttpPostRequest(RequestHelper.isWifiConnected(context));
        Bundle data = httpRequest.execute(url.toString());
        JSONObject jsonResp = RequestHelper.parseResponse(data, transSeq);
        if (holder.callback != null) {
            holder.callback.onResult(jsonResp);
        }
    }
}
