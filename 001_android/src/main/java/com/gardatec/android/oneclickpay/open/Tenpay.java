package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.content.Intent;

/**
 * Main interface of the one-click pay SDK.
 */
public class Tenpay {

	private static final String TAG = Tenpay.class.getSimpleName();
	
	/**
	 * Shared by all three entry points. Each accepted call replaces the callback of any earlier
	 * call.
	 */
	static IPayCallback callback = null;

	/**
	 * Starts the one-click pay panel.
	 * 
	 * @param context context from which the pay panel is started.
	 * @param bargainorId merchant id.
	 * @param userId user's account id on the merchant's site.
	 * @param tokenId order token id.
	 * @param timestamp timestamp for the token id.
	 * @param sign signature of the request.
	 * @param callback pay callback.
	 */
	public static void pay(Context context, String bargainorId, String userId, String tokenId, String timestamp, String sign, IPayCallback callback) {
		pay(context, bargainorId, userId, tokenId, null, timestamp, sign, callback);
	}
	
	/**
	 * Starts the one-click pay panel.
	 * 
	 * @param context context from which the pay panel is started.
	 * @param bargainorId merchant id.
	 * @param userId user's account id on the merchant's site.
	 * @param tokenId order token id.
	 * @param bankType bank type to preselect, may be null.
	 * @param timestamp timestamp for the token id.
	 * @param sign signature of the request.
	 * @param callback pay callback.
	 */
	public static void pay(Context context, String bargainorId, String userId, String tokenId, String bankType, String timestamp, String sign, IPayCallback callback) {
		// If any required argument is null, the call returns silently: no panel opens and the
		// callback is not stored. Only bankType may be null.
		if (context == null || bargainorId == null || userId == null || tokenId == null || timestamp == null || sign == null || callback == null)
			return;
		
		Intent intent = new Intent(context, PayActivity.class);
		// NEW_TASK lets the panel be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.putExtra("bargainor_id", bargainorId);
		intent.putExtra("user_id", userId);
		intent.putExtra("token_id", tokenId);
		intent.putExtra("bank_type", bankType);
		intent.putExtra("timestamp", timestamp);
		intent.putExtra("sign", sign);

		context.startActivity(intent);
		
		// The callback is stored after the panel start has been requested.
		Tenpay.callback = callback;
	}
	
	/**
	 * Queries the pay bind status of the given user account on the merchant's site.
	 * 
	 * @param context context used for the request.
	 * @param bargainorId merchant id.
	 * @param userId user's account id on the merchant's site.
	 * @param timestamp timestamp of the request.
	 * @param sign signature of the request.
	 * @param callback pay callback.
	 */
	public static void queryPayBindStatus(Context context, String bargainorId, String userId, String timestamp, String sign, IPayCallback callback) {
		// If any argument is null, the call returns silently without storing the callback.
		if (context == null || bargainorId == null || userId == null || timestamp == null || sign == null || callback == null)
			return;

		Tenpay.callback = callback;
		// The query runs on its own thread, so this method returns before any result is known.
		QueryPayBindThread thread = new QueryPayBindThread(bargainorId, userId, timestamp, sign, context);
		thread.start();
	}
	
	/**
	 * Closes the pay bind of the given user account on the merchant's site.
	 * 
	 * @param context context used for the request.
	 * @param bargainorId merchant id.
	 * @param userId user's account id on the merchant's site.
	 * @param tokenId order token id.
	 * @param timestamp timestamp of the request.
	 * @param sign signature of the request.
	 * @param callback pay callback.
	 */
	public static void closePayBind(Context context, String bargainorId, String userId, String tokenId, String timestamp, String sign, IPayCallback callback) {
		// If any argument is null, the call returns silently without storing the callback.
		if (context == null || bargainorId == null || userId == null || tokenId == null || timestamp == null || sign == null || callback == null)
			return;

		Tenpay.callback = callback;
		ClosePayBindThread thread = new ClosePayBindThread(bargainorId, userId, tokenId, timestamp, sign, context);
		thread.start();
	}
}
