package com.gardatec.android.oneclickpay.open;

/**
 * Hands a bind query result to the merchant's callback on the thread it is posted to.
 */
final class PayCallbackTask implements Runnable {
	private final String retcode, retmsg;

	PayCallbackTask(String retcode, String retmsg) {
		this.retcode = retcode;
		this.retmsg = retmsg;
	}

	@Override
	public final void run() {
		Tenpay.callback.onPayCallback(retcode, retmsg);
	}
}
