/*
 * Sends the verification request. Up to twenty fields from the parameter object are joined into
 * one query with device details appended, passed through RequestHelper.encryptParams with
 * trans_seq, and posted with skey outside the encrypted text. RequestHelper.parseResponse reads
 * the reply with the same trans_seq and passes it to the holder's callback. The callback may
 * receive null and is skipped when the holder has none.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.gardatec.android.http.HttpPostRequest;

import org.json.JSONObject;

final class VerifyCardRequest extends RequestTask {
    private VerifyCardCallbackHolder holder;
    private final JSONObject params;
    private final Context context;

    VerifyCardRequest(VerifyCardCallbackHolder holder, JSONObject params, Context context) {
        this.holder = holder;
        this.params = params;
        this.context = context;
    }

    @Override
    public final void run() {
        // With no parameter object the task returns at once and the callback is never called.
        if (params == null) {
            return;
        }
        // Absent keys read as 0 or "", so required fields are still sent, as empty values.
        int transSeq = params.optInt("trans_seq");
        String skey = params.optString("skey");
        String businessType = params.optString("business_type");
        String tokenId = params.optString("token_id");
        String cardInfoToken = params.optString("card_info_token");
        String uin = params.optString("uin");
        String bankCardId = params.optString("bank_card_id");
        String validThru = params.optString("valid_thru");
        String cvv2 = params.optString("cvv2");
        String trueName = params.optString("true_name");
        String identifyCard = params.optString("identify_card");
        String bankType = params.optString("bank_type");
        String token = params.optString("token");
        String verifyCode = params.optString("verify_code");
        String transactionId = params.optString("transaction_id");
        String phone = params.optString("mobile");
        String authParams = params.optString("auth_params");
        String extenParams = params.optString("exten_params");
        String authResText = params.optString("auth_res_text");
        String deviceSafeType = params.optString("device_safe_type");
        String deviceSeedTime = params.optString("device_seed_time");
        // "1" is used only when the key is missing entirely.
        String isSaveUserInfo = params.optString("is_saveuserinfo", "1");
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("uin");
        queryStr.append("=");
        queryStr.append(uin);
        queryStr.append("&");
        queryStr.append("business_type");
        queryStr.append("=");
        queryStr.append(businessType);
        queryStr.append("&");
        queryStr.append("token_id");
        queryStr.append("=");
        queryStr.append(tokenId);
        queryStr.append("&");
        // Seven fields are left out when empty: card_info_token, bank_card_id, valid_thru, cvv2,
        // true_name, identify_card and device_seed_time. Each carries its own separator, so
        // skipping one leaves no "&&".
        if (cardInfoToken.length() > 0) {
            queryStr.append("card_info_token");
            queryStr.append("=");
            queryStr.append(cardInfoToken);
            queryStr.append("&");
        }
        if (bankCardId.length() > 0) {
            queryStr.append("bank_card_id");
            queryStr.append("=");
            queryStr.append(bankCardId);
            queryStr.append("&");
        }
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
        queryStr.append("bank_type");
        queryStr.append("=");
        queryStr.append(bankType);
        queryStr.append("&");
        queryStr.append("token");
        queryStr.append("=");
        queryStr.append(token);
        queryStr.append("&");
        queryStr.append("verify_code");
        queryStr.append("=");
        queryStr.append(verifyCode);
        queryStr.append("&");
        queryStr.append("transaction_id");
        queryStr.append("=");
        queryStr.append(transactionId);
        queryStr.append("&");
        queryStr.append("mobile");
        queryStr.append("=");
        queryStr.append(phone);
        queryStr.append("&");
        queryStr.append("auth_params");
        queryStr.append("=");
        queryStr.append(authParams);
        queryStr.append("&");
        queryStr.append("exten_params");
        queryStr.append("=");
        queryStr.append(extenParams);
        queryStr.append("&");
        // Only the name is percent-encoded; every other value, including auth_params and
        // exten_params, is inserted as given.
        if (trueName.length() > 0) {
            queryStr.append("true_name");
            queryStr.append("=");
            queryStr.append(Uri.encode(trueName));
            queryStr.append("&");
        }
        if (identifyCard.length() > 0) {
            queryStr.append("identify_card");
            queryStr.append("=");
            queryStr.append(identifyCard);
            queryStr.append("&");
        }
        queryStr.append("auth_res_text");
        queryStr.append("=");
        queryStr.append(authResText);
        queryStr.append("&");
        queryStr.append("device_safe_type");
        queryStr.append("=");
        queryStr.append(deviceSafeType);
        // device_safe_type has no trailing "&", so the seed time brings its own leading one and
        // the line after restores the separator. Example: an empty seed time gives
        // "device_safe_type=T&is_saveuserinfo=1".
        if (deviceSeedTime.length() > 0) {
            queryStr.append("&");
            queryStr.append("device_seed_time");
            queryStr.append("=");
            queryStr.append(deviceSeedTime);
        }
        queryStr.append("&");
        queryStr.append("is_saveuserinfo");
        queryStr.append("=");
        queryStr.append(isSaveUserInfo);
        queryStr.append("&");
        // The getDeviceInfo output follows the last "&" and ends the plain-text query.
        queryStr.append(RequestHelper.getDeviceInfo(context));
        // The same trans_seq, 0 if absent, is passed here and to parseResponse so the reply can be
        // read.
        String mergedParams = RequestHelper.encryptParams(transSeq, queryStr.toString());
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append("cl.gardatec.com");
        url.append("/cgi-bin/");
        url.append("clientv1.0");
        url.append("/freepay_verify_card.cgi?ver=2.0&chv=3");
        url.append("&req_text=");
        url.append(mergedParams);
        // skey is not URL-encoded and sits outside req_text.
        url.append("&skey=");
        url.append(skey);
        // The HTTP client goes into the inherited httpRequest field and is told whether Wi-Fi is
        // connected at this moment.
        httpRequest = new HttpPostRequest(RequestHelper.isWifiConnected(context));
        Bundle data = httpRequest.execute(url.toString());
        JSONObject jsonResp = RequestHelper.parseResponse(data, transSeq);
        if (holder.callback != null) {
            holder.callback.onResult(jsonResp);
        }
    }
}
