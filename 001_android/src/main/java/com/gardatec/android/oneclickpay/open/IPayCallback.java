package com.gardatec.android.oneclickpay.open;

/**
 * Receives the result of a payment or of a bind query: retcode "0" on success, "-5" when the user
 * abandons the payment, otherwise the gateway's retcode, with its message.
 */
public interface IPayCallback {
	void onPayCallback(String retcode, String retmsg);
}
