// Stand-in for the Play services Place, under the names the code uses: b() id, c() address, d() name,
// e() location.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class f {
    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;

    f(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String b() {
        return mId;
    }

    public CharSequence c() {
        return mAddress;
    }

    public CharSequence d() {
        return mName;
    }

    public LatLng e() {
        return mLatLng;
    }
}
