/*
 * Holds one contact's name and phone number, as received in a shadow update's contactList.
 */
package com.zentalia.lpvr.iotlib.iot.model;

public class ContactBean {
    private String contactName;
    private String contactPhoneNumber;

    public String getContactName() {
        return contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }
}
