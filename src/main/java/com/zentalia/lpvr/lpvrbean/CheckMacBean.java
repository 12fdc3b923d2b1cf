package com.zentalia.lpvr.lpvrbean;

/**
 * The vendor's answer to a pair check of a device's address.
 */
public class CheckMacBean {
    private int status;
    private boolean valid;
    private String type;

    public int getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public String getType() {
        return type;
    }
}
