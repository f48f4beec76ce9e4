/*
 * Builds four display strings at class load by lowering each int in a fixed table by 97 to a char,
 * joining the chars and splitting on '%'.
 */
package com.alipay.android.pay;

public class PayUtilConstants {
	public static final String AUTH_CHK_FAIL_TIP;
	public static final String AUTH_CHK_FAIL_MSG;
	public static final String AUTH_CHK_FAIL_BTN_1;
	public static final String AUTH_CHK_FAIL_BTN_2;
	static {
		int[] arrays = new int[]{25649,31131,134,27906,26474,35865,21584,35874,65389,35928,36238,20177,20084,20091,29353,134,36238,20177,161,177,211,202,196,198,161,134,20076,36830,35894,30089,29353};
		char[] cs = new char[arrays.length]; 
		for(int i=0;i<arrays.length;i++){
			cs[i] = (char) (arrays[i]-97);
		}
		// The split must yield at least four parts, or the static initializer throws.
		String[] ss = new String(cs).split("%");
		AUTH_CHK_FAIL_TIP = ss[0];
		AUTH_CHK_FAIL_MSG = ss[1];
		AUTH_CHK_FAIL_BTN_1 = ss[2];
		AUTH_CHK_FAIL_BTN_2 = ss[3];
	}

	public static void main(String[] args) {
	}

}
