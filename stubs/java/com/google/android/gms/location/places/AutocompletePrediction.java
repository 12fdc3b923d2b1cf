// Stand-in for the Play services AutocompletePrediction: the place id, and the place's name as the
// primary text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final Place mPlace;

    AutocompletePrediction(Place place) {
        mPlace = place;
    }

    public String getPlaceId() {
        return mPlace.getId();
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return mPlace.getName();
    }
}
