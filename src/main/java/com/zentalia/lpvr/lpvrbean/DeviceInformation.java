/*
 * Gson target for the device information JSON: each key fills the field of the same name, except
 * that the key name fills deviceName. Only mac has a setter, so it alone can be overwritten after
 * parsing.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

/**
 * The device information JSON that the car kit sends after the handshake.
 */
public class DeviceInformation {
    /**
     * Without this annotation the "name" key would match no field and deviceName would stay null.
     */
    @SerializedName("name")
    private String deviceName;
    private String mainVersion;
    private String subVersion;
    private String dsp;
    private String fm;
    private String project;
    private String hardware;
    private String uuid;
    private String profile;
    private String mac;

    public String getDeviceName() {
        return deviceName;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public String getDsp() {
        return dsp;
    }

    public String getFm() {
        return fm;
    }

    public String getProject() {
        return project;
    }

    public String getHardware() {
        return hardware;
    }

    public String getUuid() {
        return uuid;
    }

    public String getProfile() {
        return profile;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
