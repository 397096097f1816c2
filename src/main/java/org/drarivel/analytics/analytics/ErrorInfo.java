/*
 * Holds one error record as string fields, each starting as "", and serializes them to JSON in
 * toString under keys spelled like the fields. Code in this package fills the record through the
 * final setters. The getters are private, so nothing outside this class can read a field back;
 * data leaves only as the JSON text from toString.
 */
package org.drarivel.analytics.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final, so only code in this package can create or use it.
 */
final class ErrorInfo {
	 /**应用ID*/
	private String appID = "";
	 /**应用程序包名*/
	private String bundleID = "";
	 /**应用版本号*/
	private String appVersion = "";
	 /**设备ID*/
	private String deviceID = "";
	 /**应用市场ID*/
	private String appStoreID = "";
	 /**设备SIM卡IMSI号*/
	private String deviceIMSI = "";
	 /**设备操作系统*/
	private String mobileOS = "";	
	 /**设备厂商*/
	private String deviceBrand = "";	 
	 /**设备型号*/
	private String deviceModel = "";	 
	 /**设备操作系统版本号*/
	private String deviceOSVersion = "";
	 /**设备分辨率*/
	private String deviceResolution = "";
	 /**网络制式*/
	private String netWorkType = "";	
	 /**错误信息*/
	private String errorMessage = "";
	 /**错误发生时间*/
	private String errorTime = "";
	/**SDK版本*/
	private String SDKversion = "";

	/**
	 * Leaves every field at "", so an unset field serializes as an empty string.
	 */
	public ErrorInfo() {
		
	}
	
	/**
	 * Private, so only this class can read a field back; toString reads the fields directly.
	 */
	private String getAppID() {
		return appID;
	}
	
	public final void setAppID(String appID) {
		this.appID = appID;
	}
	
	private String getBundleID() {
		return bundleID;
	}
	
	protected final void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}
	
	private String getAppVersion() {
		return appVersion;
	}
	
	protected final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	private String getDeviceID() {
		return deviceID;
	}
	
	protected final void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	private String getAppStoreID() {
		return appStoreID;
	}
	
	protected final void setAppStoreID(String appStoreID) {
		this.appStoreID = appStoreID;
	}
	
	private String getDeviceIMSI() {
		return deviceIMSI;
	}
	
	protected final void setDeviceIMSI(String deviceIMSI) {
		this.deviceIMSI = deviceIMSI;
	}
	
	private String getMobileOS() {
		return mobileOS;
	}
	
	protected final void setMobileOS(String mobileOS) {
		this.mobileOS = mobileOS;
	}
	
	private String getDeviceBrand() {
		return deviceBrand;
	}
	
	protected final void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}
	
	private String getDeviceModel() {
		return deviceModel;
	}
	
	protected final void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	
	private String getDeviceOSVersion() {
		return deviceOSVersion;
	}
	
	protected final void setDeviceOSVersion(String deviceOSVersion) {
		this.deviceOSVersion = deviceOSVersion;
	}
	
	private String getDeviceResolution() {
		return deviceResolution;
	}
	
	protected final void setDeviceResolution(String deviceResolution) {
		this.deviceResolution = deviceResolution;
	}
	
	private String getNetWorkType() {
		return netWorkType;
	}
	
	protected final void setNetWorkType(String netWorkType) {
		this.netWorkType = netWorkType;
	}
	
	private String getErrorMessage() {
		return errorMessage;
	}
	
	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	private String getErrorTime() {
		return errorTime;
	}
	
	/**
	 * Takes the time already formatted as a string; no format is checked here.
	 */
	public final void setErrorTime(String errorTime) {
		this.errorTime = errorTime;
	}
	/**
	 *将成员变量与json对应的字符串返回 
	 * 
	 */
	@Override
	public final String toString() {
		// A field set to null through its setter is dropped from the output by put instead of
		// being written as null.
		JSONObject argsJson = new JSONObject();
		try {
			argsJson.put("appID", appID);
			argsJson.put("bundleID", bundleID);
			argsJson.put("appVersion", appVersion);
			argsJson.put("deviceID", deviceID);
			argsJson.put("appStoreID", appStoreID);
			argsJson.put("deviceIMSI", deviceIMSI);
			argsJson.put("mobileOS", mobileOS);
			argsJson.put("deviceBrand", deviceBrand);
			argsJson.put("deviceModel", deviceModel);
			argsJson.put("deviceOSVersion", deviceOSVersion);
			argsJson.put("deviceResolution", deviceResolution);
			argsJson.put("netWorkType", netWorkType);
			argsJson.put("errorMessage", errorMessage);
			argsJson.put("errorTime", errorTime);
			argsJson.put("SDKversion", SDKversion);
		} catch (JSONException e) {
			// The keys are non-null literals and the values strings, so this path is not expected.
			// If it is hit, the pairs added so far are still returned.
			e.printStackTrace();
		}
		return argsJson.toString();
	}
	
	private String getSDKversion() {
		return SDKversion;
	}

	/**
	 * The parameter differs from the field only in case, so no this is needed.
	 */
	protected final void setSDKversion(String sDKversion) {
		SDKversion = sDKversion;
	}
	
}
