package com.alipay.android.pay;

import android.content.Context;

import com.dalranix.core.utils.MobileInfoUtil;

/**
 * The device id the pay server keys payments and trial uses by: the same code the settings show
 * as unique_code.
 */
public class DeviceIDUtil {
	public static String get(Context context) {
		return MobileInfoUtil.GetDeviceID(context);
	}
}
