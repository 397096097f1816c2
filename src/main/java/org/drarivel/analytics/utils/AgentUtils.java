package org.drarivel.analytics.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SDK 工具类
 */
public final class AgentUtils {

	/**
	 * 读取应用清单中的 meta-data 值
	 * 
	 * @param context
	 * @param name
	 *            meta-data 名称
	 * @return 任意类型的值转为字符串, 没有时返回 ""
	 */
	public static String getValue(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// aapt 把数字形式的值存成数字, 所以按 Object 取出再转字符串
			Object value = info.metaData == null ? null : info.metaData.get(name);
			if (value != null) {
				return String.valueOf(value);
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** 当前时间, 格式 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 服务器路径末尾的 appId:appKey 编码: UTF-8 字节的 URL 安全 Base64, 不换行, 作为一段路径
	 */
	public static String encode(String value) {
		return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
