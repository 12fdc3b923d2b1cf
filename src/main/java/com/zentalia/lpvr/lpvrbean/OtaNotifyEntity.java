/*
 * Pairs the device's current main and sub version with an OtaEntity. Every getter except the two
 * current versions reads through to that entity, so a null ota makes those getters and toString
 * throw NullPointerException.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * An update that a device can take: its firmware now and the cloud's newer one.
 */
public class OtaNotifyEntity {
    private final String mainVersion;
    private final String subVersion;
    private final OtaEntity ota;

    public OtaNotifyEntity(String mainVersion, String subVersion, OtaEntity ota) {
        this.mainVersion = mainVersion;
        this.subVersion = subVersion;
        this.ota = ota;
    }

    public String getType() {
        return ota.getType();
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public String getNewMainVersion() {
        return ota.getMainVersion();
    }

    public String getNewSubVersion() {
        return ota.getSubVersion();
    }

    public String getReleaseDate() {
        return ota.getReleaseDate();
    }

    public boolean isReboot() {
        return ota.isReboot();
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return ota.getReleaseNote();
    }

    @Override
    public String toString() {
        // For current version 1.2 and a cloud version of 1.3, this prints OtaNotifyEntity{1.2 ->
        // 1.3}.
        return "OtaNotifyEntity{" + mainVersion + "." + subVersion + " -> " + getNewMainVersion() + "." + getNewSubVersion() + "}";
    }
}
