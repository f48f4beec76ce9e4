package com.alipay.android.pay;

/**
 * Answer of PayUtil.chk, on the main thread: allow (paid), count (uses of the trial so far), retry
 * (network or server error, with the reason) or dontAllow (not paid).
 */
public interface ListenerForCheckPay {
	void allow();

	void count(int count);

	void retry(String reason);

	void dontAllow();
}
