/*
 * Holds one user-behaviour record as string fields and turns it into JSON for upload. Every field
 * starts as "", and toString writes each field under a key spelled like the field, so a record
 * with only its operate type set still serializes every key. The JS prompt hook and the
 * first-install path in ReportThread fill operateType, and the hook also fills operateObjID,
 * before handing the record to AnalyticsAgent.setEvent. Only the operate type, operate object and
 * service parameter accessors are public; the rest are protected.
 */
package org.drarivel.analytics.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not final, so subclasses as well as this package can reach the protected accessors.
 */
public class BeHaviorInfo {
	/** 应用ID */
	private String appID = "";
	/** 用户ID */
	private String userID = "";
	/** 用户名 */
	private String userName = "";
	/** 用户IP */
	private String userIP = "";
	/** 应用版本号 */
	private String appVersion = "";
	/** 应用市场ID */
	private String appStoreID = "";
	/** 设备ID */
	private String deviceID = "";
	/** 设备SIM卡IMSI号 */
	private String deviceIMSI = "";
	/** 设备操作系统 */
	private String mobileOS = "";
	/** 设备厂商 */
	private String deviceBrand = "";
	/** 设备型号 */
	private String deviceModel = "";
	/** 设备操作系统版本号 */
	private String deviceOSVersion = "";
	/** 设备分辨率 */
	private String deviceResolution = "";
	/** 经度 */
	private String longtitude = "";
	/** 纬度 */
	private String latitude = "";
	/** 网络制式 */
	private String netWorkType = "";
	/** 操作类型 */
	private String operateType = "";
	/** 操作时间 */
	private String operateTime = "";
	/** 操作对象ID */
	private String operateObjID = "";
	/** 会话ID */
	private String sessionID = "";
	/** 服务参数 */
	private String serviceParm = "";
	/**
	 * SDK version, serialized under the key "SDKversion". It stays "" unless setSDKversion is
	 * called.
	 */
	private String SDKversion = "";

	protected String getAppID() {
		return appID;
	}

	protected void setAppID(String appID) {
		this.appID = appID;
	}

	protected String getUserID() {
		return userID;
	}

	protected void setUserID(String userID) {
		this.userID = userID;
	}

	protected String getUserName() {
		return userName;
	}

	protected void setUserName(String userName) {
		this.userName = userName;
	}

	protected String getUserIP() {
		return userIP;
	}

	protected void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	protected String getAppVersion() {
		return appVersion;
	}

	protected void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	protected String getAppStoreID() {
		return appStoreID;
	}

	protected void setAppStoreID(String appStoreID) {
		this.appStoreID = appStoreID;
	}

	protected String getDeviceID() {
		return deviceID;
	}

	protected void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	protected String getDeviceIMSI() {
		return deviceIMSI;
	}

	protected void setDeviceIMSI(String deviceIMSI) {
		this.deviceIMSI = deviceIMSI;
	}

	protected String getMobileOS() {
		return mobileOS;
	}

	protected void setMobileOS(String mobileOS) {
		this.mobileOS = mobileOS;
	}

	protected String getDeviceBrand() {
		return deviceBrand;
	}

	protected void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	protected String getDeviceModel() {
		return deviceModel;
	}

	protected void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	protected String getDeviceOSVersion() {
		return deviceOSVersion;
	}

	protected void setDeviceOSVersion(String deviceOSVersion) {
		this.deviceOSVersion = deviceOSVersion;
	}

	protected String getDeviceResolution() {
		return deviceResolution;
	}

	protected void setDeviceResolution(String deviceResolution) {
		this.deviceResolution = deviceResolution;
	}

	protected String getLongtitude() {
		return longtitude;
	}

	protected void setLongtitude(String longtitude) {
		this.longtitude = longtitude;
	}

	protected String getLatitude() {
		return latitude;
	}

	protected void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	protected String getNetWorkType() {
		return netWorkType;
	}

	protected void setNetWorkType(String netWorkType) {
		this.netWorkType = netWorkType;
	}

	public String getOperateType() {
		return operateType;
	}

	/**
	 * ReportThread sets "014" here on first install before passing the record to
	 * AnalyticsAgent.setEvent.
	 */
	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	protected String getOperateTime() {
		return operateTime;
	}

	protected void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}

	public String getOperateObjID() {
		return operateObjID;
	}

	/**
	 * From a web page this value comes from the operateObjID key of the prompt JSON, and it is ""
	 * when that key is absent.
	 */
	public void setOperateObjID(String operateObjID) {
		this.operateObjID = operateObjID;
	}

	protected String getSessionID() {
		return sessionID;
	}

	protected void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * 服务参数
	 */
	public String getServiceParm() {
		return serviceParm;
	}

	/**
	 * 设置服务参数
	 * @param serviceParm
	 */
	public void setServiceParm(String serviceParm) {
		this.serviceParm = serviceParm;
	}

	@Override
	public final String toString() {
		// A field set to null through its setter makes put drop that key, so the output then lacks
		// the key rather than carrying a null.
		JSONObject argsJson = new JSONObject();
		try {
			argsJson.put("appID", appID);
			argsJson.put("userID", userID);
			argsJson.put("userName", userName);
			argsJson.put("userIP", userIP);
			argsJson.put("appVersion", appVersion);
			argsJson.put("appStoreID", appStoreID);
			argsJson.put("deviceID", deviceID);
			argsJson.put("deviceIMSI", deviceIMSI);
			argsJson.put("mobileOS", mobileOS);
			argsJson.put("deviceBrand", deviceBrand);
			argsJson.put("deviceModel", deviceModel);
			argsJson.put("deviceOSVersion", deviceOSVersion);
			argsJson.put("deviceResolution", deviceResolution);
			argsJson.put("longtitude", longtitude);
			argsJson.put("latitude", latitude);
			argsJson.put("netWorkType", netWorkType);
			argsJson.put("operateType", operateType);
			argsJson.put("operateTime", operateTime);
			argsJson.put("operateObjID", operateObjID);
			argsJson.put("sessionID", sessionID);
			argsJson.put("serviceParm", serviceParm);
			argsJson.put("SDKversion", SDKversion);
		} catch (JSONException e) {
			// The keys are non-null literals and the values strings, so this path is not expected.
			// If it is taken, the pairs put so far are still returned.
			e.printStackTrace();
		}
		// Yields compact JSON text, for example {"appID":"","userID":"",...}. Each call builds a
		// fresh object, so later setter calls show up in the next toString.
		return argsJson.toString();
	}

	protected String getSDKversion() {
		return SDKversion;
	}

	/**
	 * The parameter differs from the field only in case, which is why the assignment needs no
	 * this.
	 */
	protected void setSDKversion(String sDKversion) {
		SDKversion = sDKversion;
	}

}
