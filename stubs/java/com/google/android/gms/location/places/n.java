// Stand-in for the Play services Places entry point, under the name the code uses: a(context, options)
// gives the GeoDataClient.
package com.google.android.gms.location.places;

import android.content.Context;

public class n {
    public static e a(Context context, Object options) {
        return new e();
    }
}
