/*
 * Gson target for the OTA endpoint's answer: each field is filled from the JSON key of the same
 * name, and the release note is a nested object holding one text per language.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

/**
 * The newest firmware that the OTA endpoint holds for a device's project and hardware.
 */
public class OtaEntity {
    private String type;
    private String mainVersion;
    private String subVersion;
    private String releaseDate;
    private boolean reboot;
    private String url;
    private ReleaseNoteBean releaseNote;

    public String getType() {
        return type;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public boolean isReboot() {
        return reboot;
    }

    public String getUrl() {
        return url;
    }

    public ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public static class ReleaseNoteBean {
        /**
         * The key zh-Hans is not a valid Java name, so it is mapped onto zhHans here; en matches
         * its field directly.
         */
        @SerializedName("zh-Hans")
        private String zhHans;
        private String en;

        public String getZhHans() {
            return zhHans;
        }

        public String getEn() {
            return en;
        }
    }
}
