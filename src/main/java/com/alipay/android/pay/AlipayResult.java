package com.alipay.android.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Alipay SDK's answer to a pay call, in the form
 * <code>resultStatus={code};memo={text};result={order&amp;success="true"&amp;sign_type="RSA"&amp;sign="..."}</code>.
 * The payment counts only when the code is 9000, the result says success="true" and its signature
 * checks with the config's public key.
 */
public class AlipayResult {
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{([^}]*)\\}");
	private static final Pattern SIGN = Pattern.compile("&sign_type=\"RSA\"&sign=\"([^\"]*)\"");

	private final String publicKey;
	private final String rawResult;
	private boolean paySuccess;
	/** What became of the payment, readable; set by parseResult. */
	public String resultStatus;

	public AlipayResult(String publicKey, String rawResult) {
		this.publicKey = publicKey;
		this.rawResult = rawResult;
	}

	public void parseResult() {
		String code = null, memo = null, result = null;
		if (rawResult != null) {
			for (String part : rawResult.split(";")) {
				Matcher m = FIELD.matcher(part.trim());
				if (m.matches()) {
					if ("resultStatus".equals(m.group(1))) {
						code = m.group(2);
					} else if ("memo".equals(m.group(1))) {
						memo = m.group(2);
					} else if ("result".equals(m.group(1))) {
						result = m.group(2);
					}
				}
			}
		}
		paySuccess = false;
		if ("9000".equals(code)) {
			Matcher m = result == null ? null : SIGN.matcher(result);
			if (m != null && m.find() && result.contains("&success=\"true\"")
					&& Rsa.doCheck(result.substring(0, m.start()), m.group(1), publicKey)) {
				paySuccess = true;
				resultStatus = "Paid";
			} else {
				resultStatus = "Payment result not verified";
			}
		} else if ("4000".equals(code)) {
			resultStatus = "Payment failed";
		} else if ("4001".equals(code)) {
			resultStatus = "Order data not accepted";
		} else if ("6001".equals(code)) {
			resultStatus = "Payment cancelled";
		} else if ("6002".equals(code)) {
			resultStatus = "Network error";
		} else {
			resultStatus = "Payment failed (" + code + ")";
		}
		if (!paySuccess && memo != null && memo.length() > 0) {
			resultStatus += ": " + memo;
		}
	}

	public boolean isPaySuccess() {
		return paySuccess;
	}
}
