/*
 * Gathers the device, locale, network and app details sent with a push request, plus a list of
 * PushItem entries, as plain fields with getters and setters. Nothing is validated or derived:
 * each setter stores its argument as given. Every field other than platform and system stays null
 * until it is set. Entries in appList are stored without any call to PushItem.isValid.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * push request
 */
public final class PushRequest {
    /**
     * platform and system have initial values and no setters, so every request reports "Android"
     * and "android" for them.
     */
    private String platform = "Android";
    private String system = "android";
    private String deviceToken;
    private String deviceModel;
    private String appPackage;
    private String pushType;
    private String channel;
    private String language;
    private String country;
    private String region;
    private String networkType;
    private String carrier;
    private String appVersion;
    private String sdkVersion;
    private String timezone;
    private String osVersion;
    private String locale;
    private String resolution;
    /**
     * setAppList keeps the caller's list itself rather than a copy, so later changes to that list
     * show up in this request. It stays null until setAppList is called.
     */
    private List<PushItem> appList;

    public String getChannel() {
        return channel;
    }

    public void setAppList(List<PushItem> appList) {
        this.appList = appList;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSystem() {
        return system;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPlatform() {
        return platform;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getRegion() {
        return region;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getLocale() {
        return locale;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Returns the same list handed to setAppList, or null if none was set, so callers must check
     * for null before iterating.
     */
    public List<PushItem> getAppList() {
        return appList;
    }

    public String getPushType() {
        return pushType;
    }

    /**
     * A second group of device fields, handled like the first: each is stored as given by its
     * setter and is null until set.
     */
    private String ckid;
    private String dvid;
    private String dt;
    private String dtn;
    private String mac;
    private String imei;
    private String imsi;
    private String brand;
    private String adid;

    public String getCkid() {
        return ckid;
    }

    public void setCkid(String ckid) {
        this.ckid = ckid;
    }

    public String getDvid() {
        return dvid;
    }

    public void setDvid(String dvid) {
        this.dvid = dvid;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public String getDtn() {
        return dtn;
    }

    public void setDtn(String dtn) {
        this.dtn = dtn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }
}
