package com.alipay.android.pay;

/**
 * Answer of PayUtil.pay: success when Alipay reports the order paid, failure with the reason otherwise.
 */
public interface ListenerForPay {
	void success();

	void failure(String reason);
}
