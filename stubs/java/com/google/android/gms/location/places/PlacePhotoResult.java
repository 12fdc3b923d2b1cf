// Stand-in for the Play services PlacePhotoResult that PlacePhotoResultCreator reads back.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;

public class PlacePhotoResult {
    private final Status mStatus;
    private final BitmapTeleporter mBitmapTeleporter;

    public PlacePhotoResult(Status status, BitmapTeleporter bitmapTeleporter) {
        mStatus = status;
        mBitmapTeleporter = bitmapTeleporter;
    }

    public Status getStatus() {
        return mStatus;
    }

    public BitmapTeleporter getBitmapTeleporter() {
        return mBitmapTeleporter;
    }
}
