/*
 * Checks two ways the payment code reads answers. KeyCodec's DES round trip must give uppercase
 * hex and refuse text that is not such hex. AlipayResult must count a payment as made only when
 * the status is 9000, the order says success is true, and the RSA signature over the order matches
 * the given public key. The signatures come from a key pair made in each run, so the test needs no
 * stored key.
 */
package com.alipay.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the pay server's answers and Alipay's results are read by. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

	@Test
	public void desAnswersOnlyOpenWithTheirKey() throws Exception {
		// The coded answer is expected to be only uppercase hex digits, at least 32 of them.
		String coded = KeyCodec.encryptDES("success:p1|Pro|No ads|6.0", "CHANGEME");
		assertTrue(coded.matches("[0-9A-F]{32,}"));
		// A trailing newline after the hex must not stop decoding.
		assertEquals("success:p1|Pro|No ads|6.0", KeyCodec.decryptDES(coded + "\n", "CHANGEME"));
		// With a wrong key, decryption may throw or may return other text; either passes, and only
		// the original plain text coming back fails.
		try {
			assertNotEquals("success:p1|Pro|No ads|6.0", KeyCodec.decryptDES(coded, "OTHERKEY"));
		} catch (Exception expected) {
		}
		try {
			// An HTML error page in place of a hex answer must throw instead of decoding to
			// something.
			KeyCodec.decryptDES("<html>not found</html>", "CHANGEME");
			fail("a non-DES answer must not decode");
		} catch (Exception expected) {
		}
	}

	@Test
	public void alipayResultIsPaidOnlyWithStatus9000AndAValidSignature() throws Exception {
		// A 1024-bit RSA pair is made in each run. The public key reaches AlipayResult as Base64
		// of its X.509 encoding, and the private key signs as Base64 of PKCS#8, both without line
		// breaks.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		String pkcs8 = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
		String order = "partner=\"p\"&out_trade_no=\"1\"&total_fee=\"6.0\"&success=\"true\"";
		String sign = Rsa.sign(order, pkcs8);

		assertTrue(result(pub, "9000", order + "&sign_type=\"RSA\"&sign=\"" + sign + "\"").isPaySuccess());

		// Lowering total_fee after signing must fail verification, and resultStatus must then hold
		// the not-verified message.
		AlipayResult tampered = result(pub, "9000", order.replace("6.0", "0.1") + "&sign_type=\"RSA\"&sign=\"" + sign + "\"");
		assertFalse(tampered.isPaySuccess());
		assertEquals("Payment result not verified", tampered.resultStatus);

		// A correctly signed order with success="false" is still unpaid, so the flag is read as
		// well as the signature.
		String notSuccess = order.replace("true", "false");
		assertFalse(result(pub, "9000", notSuccess + "&sign_type=\"RSA\"&sign=\"" + Rsa.sign(notSuccess, pkcs8) + "\"").isPaySuccess());

		// Any status other than 9000 is unpaid, and the message ends with the memo text.
		AlipayResult unpaid = result(pub, "4000", "");
		assertFalse(unpaid.isPaySuccess());
		assertEquals("Payment failed: memo text", unpaid.resultStatus);

		// Text without the braced resultStatus form must parse without throwing and read as
		// unpaid.
		AlipayResult garbage = new AlipayResult(pub, "garbage");
		garbage.parseResult();
		assertFalse(garbage.isPaySuccess());
	}

	private static AlipayResult result(String pub, String code, String content) {
		// Wraps the content in the three braced fields. The memo is empty for 9000 and "memo text"
		// otherwise, which the failed case expects back in its message.
		AlipayResult r = new AlipayResult(pub, "resultStatus={" + code + "};memo={" + ("9000".equals(code) ? "" : "memo text") + "};result={" + content + "}");
		r.parseResult();
		return r;
	}
}
