package com.alipay.android.pay;

/**
 * A product of the pay server, as PayUtil reads it: "id|subject|body|price".
 */
public class PayProduct {
	public final String id;
	public final String subject;
	public final String body;
	public final float price;

	public PayProduct(String id, String subject, String body, float price) {
		this.id = id;
		this.subject = subject;
		this.body = body;
		this.price = price;
	}
}
