// Stand-in for the Play services Places entry point: getGeoDataClient(context, options) gives the
// GeoDataClient.
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {
    public static GeoDataClient getGeoDataClient(Context context, Object options) {
        return new GeoDataClient();
    }
}
