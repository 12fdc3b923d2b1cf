// Stand-in for the Play services PlacePhotoMetadataResult that PlacePhotoMetadataResultCreator reads back.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public class PlacePhotoMetadataResult {
    private final Status mStatus;
    private final DataHolder mDataHolder;

    public PlacePhotoMetadataResult(Status status, DataHolder dataHolder) {
        mStatus = status;
        mDataHolder = dataHolder;
    }

    public Status getStatus() {
        return mStatus;
    }

    public DataHolder getDataHolder() {
        return mDataHolder;
    }
}
