/*
 * Rebuilds a PlacePhotoResult from a safe-parcel by reading a Status under field id 1 and a
 * BitmapTeleporter under field id 2, and skipping unknown ids so that extra fields do not break
 * reading. A field that is missing stays null in the constructed result.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PlacePhotoResultCreator implements Parcelable.Creator<PlacePhotoResult> {
    @Override
    public final PlacePhotoResult createFromParcel(Parcel parcel) {
        // The returned end bounds the field loop, and ensureAtEnd checks it again after the loop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Status status = null;
        BitmapTeleporter bitmapTeleporter = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                    break;
                case 2:
                    bitmapTeleporter = SafeParcelReader.createParcelable(parcel, header, BitmapTeleporter.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PlacePhotoResult(status, bitmapTeleporter);
    }

    @Override
    public final PlacePhotoResult[] newArray(int size) {
        return new PlacePhotoResult[size];
    }
}
