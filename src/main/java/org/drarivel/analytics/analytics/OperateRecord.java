package org.drarivel.analytics.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final like AppInfo; the protected setters are reachable only within this
 * package, while setFromView, setNowView and getFromView are public. Every field defaults to "" so
 * all 22 keys are always written. A null passed to a setter drops that key from the JSON, as
 * org.json's put removes null values.
 */
final class OperateRecord {
    private String appID = "";
    private String userID = "";
    private String userName = "";
    /**
     * The AppInfo counterpart of this address field is keyed "userActiveIP", so the two records do
     * not share this key name.
     */
    private String userIP = "";
    private String bundleID = "";
    private String appVersion = "";
    private String appStoreID = "";
    private String deviceID = "";
    private String deviceIMSI = "";
    private String mobileOS = "";
    private String deviceBrand = "";
    private String deviceModel = "";
    private String deviceOSVersion = "";
    private String deviceResolution = "";
    private String longitude = "";
    private String latitude = "";
    /**
     * The field and its JSON key are both spelled "netWorkType"; renaming the field alone leaves
     * the key unchanged.
     */
    private String netWorkType = "";
    private String fromView = "";
    private String nowView = "";
    private String operateTime = "";
    private String sessionID = "";
    private String SDKversion = "";

    public OperateRecord() {
        // Nothing is initialised here; fields keep "" until a setter runs.
        super();
    }

    /**
     * @return the appID
     */
    private String getAppID() {
        return appID;
    }

    /**
     * @param appID the appID to set
     */
    protected final void setAppID(String appID) {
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
     * @return the userName
     */
    private String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    protected final void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the userIP
     */
    private String getUserIP() {
        return userIP;
    }

    /**
     * @param userIP the userIP to set
     */
    protected final void setUserIP(String userIP) {
        this.userIP = userIP;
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
    protected final void setBundleID(String bundleID) {
        this.bundleID = bundleID;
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
    protected final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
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
     * @return the deviceID
     */
    private String getDeviceID() {
        return deviceID;
    }

    /**
     * @param deviceID the deviceID to set
     */
    protected final void setDeviceID(String deviceID) {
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
    protected final void setDeviceIMSI(String deviceIMSI) {
        this.deviceIMSI = deviceIMSI;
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
    protected final void setMobileOS(String mobileOS) {
        this.mobileOS = mobileOS;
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
    protected final void setDeviceBrand(String deviceBrand) {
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
    protected final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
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
    protected final void setDeviceOSVersion(String deviceOSVersion) {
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
    protected final void setDeviceResolution(String deviceResolution) {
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
    protected final void setLongitude(String longitude) {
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
    protected final void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the netWorkType
     */
    private String getNetWorkType() {
        return netWorkType;
    }

    /**
     * @param netWorkType the netWorkType to set
     */
    protected final void setNetWorkType(String netWorkType) {
        this.netWorkType = netWorkType;
    }

    /**
     * @return the fromView
     */
    public final String getFromView() {
        // The only getter that is not private; fromView can be read back from outside the class,
        // unlike every other field.
        return fromView;
    }

    /**
     * @param fromView the fromView to set
     */
    public final void setFromView(String fromView) {
        this.fromView = fromView;
    }

    /**
     * @return the nowView
     */
    private String getNowView() {
        return nowView;
    }

    /**
     * @param nowView the nowView to set
     */
    public final void setNowView(String nowView) {
        this.nowView = nowView;
    }

    /**
     * @return the operateTime
     */
    private String getOperateTime() {
        return operateTime;
    }

    /**
     * @param operateTime the operateTime to set
     */
    protected final void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * @return the sessionID
     */
    private String getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    protected final void setSessionID(String sessionID) {
        this.sessionID = sessionID;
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

        // toString yields the record's JSON text. Keys are literals independent of the field
        // names, so renaming a field never changes the output, but editing a literal changes what
        // consumers receive.
        JSONObject jo = new JSONObject();
        // With literal keys and String values none of these puts can fail; the try exists only
        // because put declares the checked JSONException.
        try {
            jo.put("appID", this.appID);
            jo.put("userID", this.userID);
            jo.put("userName", this.userName);
            jo.put("userIP", this.userIP);
            jo.put("bundleID", this.bundleID);
            jo.put("appVersion", this.appVersion);
            jo.put("appStoreID", this.appStoreID);
            jo.put("deviceID", this.deviceID);
            jo.put("deviceIMSI", this.deviceIMSI);
            jo.put("mobileOS", this.mobileOS);
            jo.put("deviceBrand", this.deviceBrand);
            jo.put("deviceModel", this.deviceModel);
            jo.put("deviceOSVersion", this.deviceOSVersion);
            jo.put("deviceResolution", this.deviceResolution);
            jo.put("longitude", this.longitude);
            jo.put("latitude", this.latitude);
            jo.put("netWorkType", this.netWorkType);
            jo.put("fromView", this.fromView);
            jo.put("nowView", this.nowView);
            jo.put("operateTime", this.operateTime);
            jo.put("sessionID", this.sessionID);
            jo.put("SDKversion", this.SDKversion);
        } catch (JSONException e) {
            // If a put did fail, the stack trace is printed and the keys already added are still
            // returned, giving a partial object instead of an exception.
            e.printStackTrace();
        }
        return jo.toString();
    }

}
