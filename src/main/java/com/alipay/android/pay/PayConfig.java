package com.alipay.android.pay;

/**
 * The Alipay merchant settings the pay server gives for a package: partner and seller ids, the
 * public key that checks Alipay's answers, and the PKCS8 private key (base64) that signs orders.
 */
public class PayConfig {
	public String partner;
	public String seller;
	public String publicKey;
	public String privatePkcs8;
}
