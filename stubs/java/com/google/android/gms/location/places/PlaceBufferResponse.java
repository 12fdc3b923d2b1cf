// Stand-in for the Play services PlaceBufferResponse: get(i) the i-th place, release() releases it.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

public class PlaceBufferResponse {
    private final List<Place> mPlaces;

    PlaceBufferResponse(List<Place> places) {
        mPlaces = new ArrayList<>(places);
    }

    public Place get(int index) {
        return mPlaces.get(index);
    }

    public void release() {
        mPlaces.clear();
    }
}
