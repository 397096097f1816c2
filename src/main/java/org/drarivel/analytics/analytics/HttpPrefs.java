/*
 * Serves two roles. Static helpers send plain GETs, or UTF-8 form-encoded POSTs carrying appid,
 * deviceId and, for the start-up, event and error calls, a message field. Each request runs on a
 * fresh DefaultHttpClient through executePost or executeGet, which return the body only on HTTP
 * 200. Instances wrap a private SharedPreferences file named in the constructor; reads fall back
 * to "" or a default, and putString reports whether the commit succeeded.
 */
package org.drarivel.analytics.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 父类 Http方法,成员变量 默认构造方法
 */

public class HttpPrefs {

	/**
	 * Public and shared by the preference methods; putString replaces prefsEditor on each call.
	 */
	public Context context;
	public SharedPreferences prefs;
	public Editor prefsEditor;

	/**
	 * Leaves context and prefs null. The getters then catch the resulting exception and return "",
	 * and putString returns false.
	 */
	public HttpPrefs() {
		super();
	}

	/**
	 * 构造方法,获取SharedPreferences默认配置
	 * 
	 * @param prefname
	 *            传入要获取配置的名字
	 * @param ctx
	 *            主程序的context全局对象
	 */
	public HttpPrefs(String prefname, Context ctx) {
		// If getSharedPreferences throws, prefs stays null with the same outcome as the
		// no-argument constructor.
		context = ctx;
		try {
			// MODE_PRIVATE makes the preferences file private to this app.
			prefs = context.getSharedPreferences(prefname, Context.MODE_PRIVATE);
		} catch (Exception e) {

		}
	}

	/**
	 * HTTP GET方法 返回结果字符串
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String httpGet(String url) throws Exception {
		return executeGet(url, null);
	}

	/**
	 * HTTP POST方法 返回结果字符串
	 * 
	 * @param url
	 *            请求URL
	 * @return ResultString 返回解析JSON串
	 * @throws Exception
	 */
	public static String postAppInfo(String url, String appid, String deviceid)
			throws Exception {
		String resultString = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair AppID = new BasicNameValuePair("appid", appid);
		// The real device ID is sent only in debug mode; otherwise the field is sent empty.
		NameValuePair DeviceID = new BasicNameValuePair("deviceId",
				AnalyticsAgent.debugMode ? deviceid : "");
		params.add(AppID);
		params.add(DeviceID);

		HttpEntity httpEntity = null;
		// Encodes the pairs as an application/x-www-form-urlencoded body, such as
		// appid=...&deviceId=..., in UTF-8.
		httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

		resultString = executePost(url, httpEntity, null);

		return resultString;
	}

	/**
	 * HTTP POST方法 返回结果字符串
	 * 
	 * @param url
	 *            请求URL
	 * @return ResultString 返回解析JSON串
	 * @throws Exception
	 */
	public static String postStartUp(String url, String appid, String deviceid,
			String startupstrings) throws Exception {
		String resultString = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpEntity httpEntity = null;
		AnalyticsLogger.logInfo("startUp ====>" + startupstrings);

		NameValuePair AppID = new BasicNameValuePair("appid", appid);
		NameValuePair DeviceID = new BasicNameValuePair("deviceId",
				AnalyticsAgent.debugMode ? deviceid : "");
		NameValuePair StartUp_String = new BasicNameValuePair("message",
				startupstrings);

		params.add(AppID);
		params.add(DeviceID);
		params.add(StartUp_String);

		httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

		resultString = executePost(url, httpEntity, null);

		return resultString;
	}

	/**
	 * HTTP POST方法 返回结果字符串
	 * 
	 * @param url
	 *            请求URL
	 * @throws Exception
	 */
	public static String postEvent(String url, String deviceid,
			String postString, int operatetype, String appid) throws Exception {
		String resultString = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpEntity httpEntity = null;

		NameValuePair AppID = new BasicNameValuePair("appid", appid);
		NameValuePair DeviceID = new BasicNameValuePair("deviceId",
				AnalyticsAgent.debugMode ? deviceid : "");
		// The operation type travels as decimal text, so 3 is sent as "3".
		NameValuePair OperateType = new BasicNameValuePair("operatetype",
				String.valueOf(operatetype));
		NameValuePair Event_String = new BasicNameValuePair("message",
				"[" + postString + "]");

		AnalyticsLogger.logInfo("event ====>[" + postString + "]");

		params.add(AppID);
		params.add(DeviceID);
		params.add(OperateType);
		params.add(Event_String);

		httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

		resultString = executePost(url, httpEntity, null);

		return resultString;
	}

	/**
	 * HTTP POST方法 返回结果字符串
	 * 
	 * @param url
	 *            请求URL
	 * @throws Exception
	 */
	public static String postError(String url, String deviceid,
			String postString, String appid) throws Exception {
		String resultString = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpEntity httpEntity = null;

		NameValuePair AppID = new BasicNameValuePair("appid", appid);
		NameValuePair DeviceID = new BasicNameValuePair("deviceId",
				AnalyticsAgent.debugMode ? deviceid : "");
		// Same bracket wrapping as postEvent, applied to the queued error records.
		NameValuePair Error_String = new BasicNameValuePair("message",
				"[" + postString + "]");

		params.add(AppID);
		params.add(DeviceID);
		params.add(Error_String);

		AnalyticsLogger.logInfo("error ====>[" + postString + "]");
		httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

		resultString = executePost(url, httpEntity, null);

		return resultString;
	}

	/**
	 * http post 可以获取返回码,返回结果集实现json解析
	 * 
	 * @param url
	 *            请求URL
	 * @return resultString 返回结果JSON字符串
	 * 
	 * @throws Exception
	 */
	private static String executePost(String url, HttpEntity httpEntity,
			String sessionid) throws Exception {

		DefaultHttpClient httpClient = null;
		HttpPost httpPost = null;
		HttpResponse httpResponse = null;
		String resultString = null;

		httpClient = new DefaultHttpClient();
		// Only the connect timeout is set, at 5000 ms; reading the response uses the client's
		// default.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpPost = new HttpPost(url);

		// 设置参数
		httpPost.setEntity(httpEntity);

		try {
			httpResponse = httpClient.execute(httpPost);
			AnalyticsLogger.logInfo("code====>"
					+ httpResponse.getStatusLine().getStatusCode());

			// Any status other than 200 leaves resultString null and returns it without an
			// exception. Callers must therefore tell a null result apart from a thrown network
			// failure.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				resultString = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				AnalyticsLogger.logInfo("resultString====>" + resultString);
			}
		} catch (Exception e) {
			// Every failure reaches the caller as a plain Exception with no message and no cause
			// attached.
			throw new Exception();
		} finally {
			// Runs after the body has been read into a String. Aborting the request and shutting
			// down the connection manager discards this call's client entirely.
			httpPost.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return resultString;
	}

	/**
	 * http get 获取返回码, resultString 返回
	 * 
	 * @param url
	 *            请求URL
	 * 
	 * @throws Exception
	 */
	public static String executeGet(String url, String sessionid)
			throws Exception {

		// Mirrors executePost without a body; sessionid is accepted but not used.
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;
		HttpResponse httpResponse = null;
		String resultString = null;

		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpGet = new HttpGet(url);

		try {
			httpResponse = httpClient.execute(httpGet);
			AnalyticsLogger.logInfo("code====>"
					+ httpResponse.getStatusLine().getStatusCode());

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				resultString = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				AnalyticsLogger.logInfo("resultString====>" + resultString);
			}
		} catch (Exception e) {
			throw new Exception();
		} finally {
			httpGet.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return resultString;
	}

	/* ZIP压缩 */
	@SuppressWarnings("unused")
	private static byte[] zipStream(InputStream inputstream) throws Exception {
		// Packs the whole input stream into a single zip entry named "demo.txt", copying it in
		// 1024-byte chunks, and returns the archive bytes. The input stream is left open.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(
				byteArrayOutputStream);

		// 创建zip实体
		zipOutputStream.putNextEntry(new ZipEntry("demo.txt"));

		byte[] buffer = new byte[1024];
		int bytesRead = 0;

		// 将流文件读取并压缩
		while ((bytesRead = inputstream.read(buffer)) != -1) {
			zipOutputStream.write(buffer, 0, bytesRead);
		}
		zipOutputStream.closeEntry();
		zipOutputStream.flush();
		// Closing finishes the zip structure, so the byte array is complete only after this call.
		zipOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/* 读输入流 */
	@SuppressWarnings("unused")
	private static byte[] readStream(InputStream inputStream) throws Exception {
		// Buffers the entire stream in memory, 1024 bytes at a time, and returns it as one array.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}

		return bout.toByteArray();

	}

	/**
	 * 获取preference.value
	 * 
	 * @return 返回String value
	 */
	public String getValue(String name) {
		// Behaves like getStringValue: a missing key, or any failure, gives "".
		String value = "";
		try {
			value = prefs.getString(name, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** 获取preference.value */
	public String getStringOrDefault(String name, String defaultvalue) {
		String value = "";
		try {
			// On an exception this returns "", not defaultvalue.
			value = prefs.getString(name, defaultvalue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 存入preference.value
	 * 
	 * @return 返回是否保存成功
	 */
	public boolean putString(String name, String val) {
		try {
			// commit writes synchronously and returns whether the write succeeded. An exception,
			// such as the one from a null prefs, yields false.
			prefsEditor = prefs.edit();
			prefsEditor.putString(name, val);
			return prefsEditor.commit();
		} catch (Exception e) {
			return false;
		}
	}

	/** 读取preferences配置 @param name 配置名 */
	public String getStringValue(String name) {
		// A missing key gives "", which callers such as getDeviceId and CrashReporter compare
		// against to detect an absent value.
		String value = "";
		try {
			value = prefs.getString(name, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

}
