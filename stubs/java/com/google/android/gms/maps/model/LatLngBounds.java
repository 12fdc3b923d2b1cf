// Stand-in for the Play services maps LatLngBounds, under the names the code uses: a the south-west
// corner, b the north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        a = southwest;
        b = northeast;
    }
}
