package com.ixvitra.utils;

import android.telephony.SmsManager;

public class SendMessageUtil {

	/**
	 * Sends the verification code to the phone by SMS and says whether it went.
	 */
	public static boolean sendMessage(String phone, String code, String tag) {
		try {
			SmsManager.getDefault().sendTextMessage(phone, null, "您的验证码是" + code, null, null);
			return true;
		} catch (RuntimeException e) {
			AppLog.e(tag, "sending the code failed: " + e);
			return false;
		}
	}
}
