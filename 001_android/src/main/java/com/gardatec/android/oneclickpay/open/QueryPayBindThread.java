/*
 * Runs one gateway request on its own thread: run builds a query string from the merchant user's
 * fields and the device info, encrypts it into the URL, posts it, and hands the parsed retcode and
 * retmsg to a PayCallbackTask on the main looper. The six-argument constructor queries the bind;
 * subclasses pass another CGI name and a token.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.gardatec.android.http.HttpPostRequest;
import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

import org.json.JSONObject;

/**
 * Asks the gateway for the pay bind status of a merchant user and reports its retcode and retmsg
 * to the callback on the main thread.
 */
class QueryPayBindThread extends Thread {
	private final String cgi;
	private final String bargainorId, userId, tokenId, timestamp, sign;
	private final Context context;

	QueryPayBindThread(String bargainorId, String userId, String timestamp, String sign, Context context) {
		this("freepay_query_bind.cgi", bargainorId, userId, null, timestamp, sign, context);
	}

	QueryPayBindThread(String cgi, String bargainorId, String userId, String tokenId, String timestamp, String sign,
			Context context) {
		this.cgi = cgi;
		this.bargainorId = bargainorId;
		this.userId = userId;
		this.tokenId = tokenId;
		this.timestamp = timestamp;
		this.sign = sign;
		this.context = context;
	}

	@Override
	public void run() {
		StringBuilder queryStr = new StringBuilder();
		queryStr.append("bargainor_id=").append(bargainorId).append("&");
		queryStr.append("user_id=").append(userId).append("&");
		// The token is added only when one is given; the query constructor passes null, so its
		// request carries none.
		if (tokenId != null) {
			queryStr.append("token_id=").append(tokenId).append("&");
		}
		queryStr.append("timestamp=").append(timestamp).append("&");
		queryStr.append("sign=").append(sign).append("&");
		queryStr.append(RequestHelper.getDeviceInfo(context));
		String url = "https://cl.gardatec.com/cgi-bin/clientv1.0/" + cgi + "?ver=2.0&chv=3&req_text="
				+ RequestHelper.encryptParams(0, queryStr.toString());
		Bundle data = new HttpPostRequest(RequestHelper.isWifiConnected(context)).execute(url);
		// When the answer cannot be parsed into JSON, the callback gets -1 with a data error
		// message.
		JSONObject jsonResp = RequestHelper.parseResponse(data, 0);
		PayCallbackTask task;
		if (jsonResp == null) {
			task = new PayCallbackTask("-1", "很抱歉，数据异常，请稍后重试。");
		} else {
			task = new PayCallbackTask(jsonResp.optString("retcode"), jsonResp.optString("retmsg"));
		}
		// Posting to the main looper makes the merchant's callback run on the UI thread rather
		// than on this worker.
		new Handler(Looper.getMainLooper()).post(task);
	}
}
