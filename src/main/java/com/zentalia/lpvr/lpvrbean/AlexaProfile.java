package com.zentalia.lpvr.lpvrbean;

/**
 * The Alexa product a device logs in as: the device's address and the Login with Amazon client.
 */
public class AlexaProfile {
    private final String mac;
    private final String clientId;
    private final String productId;
    private final String clientSecret;

    public AlexaProfile(String mac, String clientId, String productId, String clientSecret, String amazonId) {
        this.mac = mac;
        this.clientId = clientId;
        this.productId = productId;
        this.clientSecret = clientSecret;
    }

    public String getMac() {
        return mac;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProductId() {
        return productId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
