/*
 * Checks that the Places result creators read a parcel written in the SafeParcelable layout.
 * parcel writes a Status, the payload and an extra int field inside an object header, then
 * rewinds. Each test hands that parcel to a creator and checks that the Status and the payload
 * come back out. One test uses a DataHolder payload and the other a BitmapTeleporter.
 */
package com.solvovo.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoMetadataResultCreator;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.PlacePhotoResultCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacePhotoCreatorsTest {
    /** A parcel of the result: field 1 the Status, field 2 the payload, then a field the creators skip. */
    private static Parcel parcel(Parcelable payload) {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Status code 7 and message "seven" are checked in different tests, the code for the
        // metadata result and the message for the photo result.
        SafeParcelWriter.writeParcelable(parcel, 1, new Status(7, "seven"), 0, false);
        SafeParcelWriter.writeParcelable(parcel, 2, payload, 0, false);
        SafeParcelWriter.writeInt(parcel, 9, 42);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // The parcel is rewound so that createFromParcel starts reading at the object header.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void metadataResultIsReadBack() {
        // DataHolder.empty(3) carries status code 3, and that code has to come back from
        // getDataHolder.
        PlacePhotoMetadataResult result = new PlacePhotoMetadataResultCreator().createFromParcel(parcel(DataHolder.empty(3)));
        assertEquals(7, result.getStatus().getStatusCode());
        assertEquals(3, result.getDataHolder().getStatusCode());
    }

    @Test
    public void photoResultIsReadBack() {
        BitmapTeleporter teleporter = new BitmapTeleporter(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The teleporter is given the app's cache directory before it is written into the parcel.
        teleporter.setTempDir(RuntimeEnvironment.getApplication().getCacheDir());
        PlacePhotoResult result = new PlacePhotoResultCreator().createFromParcel(parcel(teleporter));
        assertEquals("seven", result.getStatus().getStatusMessage());
        assertNotNull(result.getBitmapTeleporter());
    }
}
