// Stand-in for the Play services Place: its id, name, address and location.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A class with four fields, where the Play services Place is an interface.
 */
public class Place {
    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;

    Place(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public CharSequence getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
