package com.zentalia.lpvr.lpvrbean;

/**
 * One kind of device the app supports: its project and name, and the Alexa product it logs in as.
 */
public class LPDeviceConfiguration {
    private String projectid;
    private String devicename;
    private String clientid;
    private String productid;
    private String clientsecret;
    private String amazonid;

    public String getProjectid() {
        return projectid;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getClientid() {
        return clientid;
    }

    public String getProductid() {
        return productid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public String getAmazonid() {
        return amazonid;
    }
}
