package com.alipay.android.pay;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers PayUtil reads the pay server's answers with, handed on to commons-io.
 */
public class IOUtils {
	public static String toString(InputStream is) throws IOException {
		return org.apache.commons.io.IOUtils.toString(is, "UTF-8");
	}

	public static void closeQuietly(Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
