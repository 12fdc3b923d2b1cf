// Stand-in for the Play services PlaceBuffer, under the names the code uses: a(i) the i-th place,
// c() releases it.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

public class h {
    private final List<f> mPlaces;

    h(List<f> places) {
        mPlaces = new ArrayList<>(places);
    }

    public f a(int index) {
        return mPlaces.get(index);
    }

    public void c() {
        mPlaces.clear();
    }
}
