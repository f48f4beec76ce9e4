package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Alipay SDK (com.alipay.android.app.sdk.AliPay), which is not served: there is no
 * Alipay wallet or service here, so no order can be paid. pay() reads the signed order and answers,
 * in the SDK's result form resultStatus={code};memo={text};result={...}, either 4001 (order data
 * incomplete) or 4000 (not paid). It never answers paid.
 */
public class AliPay {
	private final Activity activity;

	public AliPay(Activity activity, Handler handler) {
		this.activity = activity;
	}

	/** Blocking call, made off the main thread as the SDK requires. */
	public String pay(String payInfo) {
		Map<String, String> order = new HashMap<String, String>();
		for (String pair : payInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				order.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
			}
		}
		for (String key : new String[] { "partner", "seller_id", "out_trade_no", "total_fee", "sign", "sign_type" }) {
			String value = order.get(key);
			if (value == null || value.length() == 0 || value.equals("null")) {
				return "resultStatus={4001};memo={order has no " + key + "};result={}";
			}
		}
		return "resultStatus={4000};memo={Alipay is not available on " + activity.getPackageName() + ": order " + order.get("out_trade_no")
				+ " not paid};result={}";
	}
}
