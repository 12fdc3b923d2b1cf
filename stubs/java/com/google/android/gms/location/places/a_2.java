// Stand-in for the Play services AutocompletePrediction, under the names the code uses: b() the place
// id, b(style) the primary text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class a_2 {
    private final f mPlace;

    a_2(f place) {
        mPlace = place;
    }

    public String b() {
        return mPlace.b();
    }

    public CharSequence b(CharacterStyle style) {
        return mPlace.d();
    }
}
