package com.gardatec.android.oneclickpay.open;

import android.content.Context;

/**
 * Asks the gateway to close the pay bind of a merchant user; reports like QueryPayBindThread.
 */
final class ClosePayBindThread extends QueryPayBindThread {
	ClosePayBindThread(String bargainorId, String userId, String tokenId, String timestamp, String sign,
			Context context) {
		super("freepay_close_bind.cgi", bargainorId, userId, tokenId, timestamp, sign, context);
	}
}
