/*
 * Static helpers that check mobile-number and email text against regular expressions and reshape a
 * date string.
 */
package com.ixvitra.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {
	//判断手机号码的合法性
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][358]\\d{9}";//"[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}
	
	//判断邮箱地址的合法性
	public static boolean isEmail(String Email) {
		boolean tag = true;
		final Pattern pattern = Pattern.compile
				("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		final Matcher mat = pattern.matcher(Email);
		if (TextUtils.isEmpty(Email))
			tag = false;
		else if (!mat.find())
			tag = false;
		return tag;
	}
	
	//从时间string类型提取出需要的信息
	public static String dateToString(String date, int type) {
		// Expects "Y-M-D" optionally followed by a space and more text. For example, type 1 gives
		// M月D日 and type 4 gives Y-M. Types outside 0 to 6 return an empty string, and input
		// without two dashes throws ArrayIndexOutOfBoundsException for any type that reads a
		// missing part.
		String s [] = date.split(" ");
		String m[] = s[0].split("-");
		return type == 0 ? m[0] + "年" + m[1] + "月" + m[2] + "日" :
				type == 1 ? m[1] + "月" + m[2] + "日" :
						type == 2 ? m[0] + "年" :
								type == 3 ? m[1] :
										type == 4 ? m[0] + "-" + m[1] :
												type == 5 ? m[2] + "日" :
														type == 6 ? m[0] : "";
	}
}
