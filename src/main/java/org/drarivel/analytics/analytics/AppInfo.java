package org.drarivel.analytics.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final, so only this package creates it, and its protected members behave as
 * package-private. Every field starts as "" so each key is written to the JSON even when never
 * set. A setter given null makes toString drop that key, because org.json's put removes a key
 * whose value is null.
 */
final class AppInfo {

    private String appID = "";
    private String userID = "";
    private String appStoreID = "";
    private String appVersion = "";
    private String bundleID = "";
    private String deviceID = "";
    private String deviceIMSI = "";
    private String mobilePhoneNumber = "";
    private String deviceBrand = "";
    private String deviceModel = "";
    private String mobileOS = "";
    private String deviceOSVersion = "";
    private String deviceResolution = "";
    private String longitude = "";
    private String latitude = "";
    private String deviceStatus = "";
    private String userActiveIP = "";
    private String appActiveTime = "";
    private String appInvalidTime = "";

    private String SDKversion = "";


    public AppInfo() {
        // Nothing is set here; fields keep their "" defaults until a setter runs.
        super();
    }

    /**
     * @return the appID
     */
    private String getAppID() {
        // The getters are private and toString reads the fields directly, so they play no part in
        // the output.
        return appID;
    }

    /**
     * @param appID the appID to set
     */
    public final void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @return the userID
     */
    private String getUserID() {
        return userID;
    }

    /**
     * @param userID the userID to set
     */
    protected final void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * @return the appStoreID
     */
    private String getAppStoreID() {
        return appStoreID;
    }

    /**
     * @param appStoreID the appStoreID to set
     */
    protected final void setAppStoreID(String appStoreID) {
        this.appStoreID = appStoreID;
    }

    /**
     * @return the appVersion
     */
    private String getAppVersion() {
        return appVersion;
    }

    /**
     * @param appVersion the appVersion to set
     */
    public final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @return the bundleID
     */
    private String getBundleID() {
        return bundleID;
    }

    /**
     * @param bundleID the bundleID to set
     */
    public final void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }

    /**
     * @return the deviceID
     */
    private String getDeviceID() {
        return deviceID;
    }

    /**
     * @param deviceID the deviceID to set
     */
    public final void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * @return the deviceIMSI
     */
    private String getDeviceIMSI() {
        return deviceIMSI;
    }

    /**
     * @param deviceIMSI the deviceIMSI to set
     */
    public final void setDeviceIMSI(String deviceIMSI) {
        this.deviceIMSI = deviceIMSI;
    }

    /**
     * @return the mobilePhoneNumber
     */
    private String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    /**
     * @param mobilePhoneNumber the mobilePhoneNumber to set
     */
    public final void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /**
     * @return the deviceBrand
     */
    private String getDeviceBrand() {
        return deviceBrand;
    }

    /**
     * @param deviceBrand the deviceBrand to set
     */
    public final void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    /**
     * @return the deviceModel
     */
    private String getDeviceModel() {
        return deviceModel;
    }

    /**
     * @param deviceModel the deviceModel to set
     */
    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * @return the mobileOS
     */
    private String getMobileOS() {
        return mobileOS;
    }

    /**
     * @param mobileOS the mobileOS to set
     */
    public final void setMobileOS(String mobileOS) {
        this.mobileOS = mobileOS;
    }

    /**
     * @return the deviceOSVersion
     */
    private String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    /**
     * @param deviceOSVersion the deviceOSVersion to set
     */
    public final void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    /**
     * @return the deviceResolution
     */
    private String getDeviceResolution() {
        return deviceResolution;
    }

    /**
     * @param deviceResolution the deviceResolution to set
     */
    public final void setDeviceResolution(String deviceResolution) {
        this.deviceResolution = deviceResolution;
    }

    /**
     * @return the longitude
     */
    private String getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public final void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the latitude
     */
    private String getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public final void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the deviceStatus
     */
    private String getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * @param deviceStatus the deviceStatus to set
     */
    public final void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * @return the userActiveIP
     */
    private String getUserActiveIP() {
        return userActiveIP;
    }

    /**
     * @param userActiveIP the userActiveIP to set
     */
    public final void setUserActiveIP(String userActiveIP) {
        this.userActiveIP = userActiveIP;
    }

    /**
     * @return the appActiveTime
     */
    private String getAppActiveTime() {
        return appActiveTime;
    }

    /**
     * @param appActiveTime the appActiveTime to set
     */
    public final void setAppActiveTime(String appActiveTime) {
        this.appActiveTime = appActiveTime;
    }

    /**
     * @return the appInvalidTime
     */
    private String getAppInvalidTime() {
        return appInvalidTime;
    }

    /**
     * @param appInvalidTime the appInvalidTime to set
     */
    private void setAppInvalidTime(String appInvalidTime) {
        // This setter is private, so appInvalidTime can change only inside this class; otherwise
        // it serializes as "".
        this.appInvalidTime = appInvalidTime;
    }

    /**
     * @return the sDKversion
     */
    private String getSDKversion() {
        return SDKversion;
    }

    /**
     * @param sDKversion the sDKversion to set
     */
    protected final void setSDKversion(String sDKversion) {
        SDKversion = sDKversion;
    }

    @Override
    public final String toString() {
        // The JSON text, not a debug dump, is this class's string form. Keys are the literals
        // below, not derived from field names: renaming a field leaves the output alone, while
        // editing a literal changes the name consumers see.
        JSONObject jo = new JSONObject();
        // With literal keys and String values none of these puts can fail; the try exists because
        // put declares the checked JSONException.
        try {
            jo.put("appID", this.appID);
            jo.put("userID", this.userID);
            jo.put("appStoreID", this.appStoreID);
            jo.put("appVersion", this.appVersion);
            jo.put("bundleID", this.bundleID);
            jo.put("deviceID", this.deviceID);
            jo.put("deviceIMSI", this.deviceIMSI);
            jo.put("mobilePhoneNumber", this.mobilePhoneNumber);
            jo.put("deviceBrand", this.deviceBrand);
            jo.put("deviceModel", this.deviceModel);
            jo.put("mobileOS", this.mobileOS);
            jo.put("deviceOSVersion", this.deviceOSVersion);
            jo.put("deviceResolution", this.deviceResolution);
            jo.put("longitude", this.longitude);
            jo.put("latitude", this.latitude);
            jo.put("deviceStatus", this.deviceStatus);
            jo.put("userActiveIP", this.userActiveIP);
            jo.put("appActiveTime", this.appActiveTime);
            jo.put("appInvalidTime", this.appInvalidTime);
            jo.put("SDKversion", this.SDKversion);
        } catch (JSONException e) {

            // Should a put fail, the trace is printed and the keys already added are still
            // returned, so the result is a partial object rather than an exception.
            e.printStackTrace();
        }
        return jo.toString();
    }



}
