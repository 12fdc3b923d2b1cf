// Stand-in for the Play services maps LatLng, under the names the code uses: a the latitude, b the longitude.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }
}
