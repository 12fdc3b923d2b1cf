/*
 * Drives the SetDefaultPosition screen with Robolectric. open starts it with a title extra, type
 * enters text in the places field and waits for predictions, and pick fires the field's item-click
 * listener for a row. Tests check the title shown, which predictions are offered, and whether and
 * how the screen finishes. The SDK is reset after each test.
 */
package com.solvovo.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.solvovo.R;
import com.solvovo.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetDefaultPositionTest {
    @After
    public void tearDown() {
        AppHost.resetSdk();
    }

    private SetDefaultPosition open(String title) {
        Intent intent = new Intent().putExtra("title", title);
        // Robolectric's setup() takes the activity through create, start and resume, so the views
        // are ready for findViewById.
        return Robolectric.buildActivity(SetDefaultPosition.class, intent).setup().get();
    }

    /** Types text and waits for the Places predictions. */
    private ListAdapter type(SetDefaultPosition activity, String text) {
        AutoCompleteTextView places = activity.findViewById(R.id.autocomplete_places);
        places.setText(text);
        // Predictions can arrive after setText returns. The loop therefore alternates running
        // queued main-looper work with 10 ms sleeps, for at most 50 rounds, until the adapter has
        // an item. It returns the adapter even if it is still empty.
        for (int i = 0; i < 50 && places.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return places.getAdapter();
    }

    private void pick(SetDefaultPosition activity, int position) {
        AutoCompleteTextView places = activity.findViewById(R.id.autocomplete_places);
        // The listener is called with a null parent and view, so it has to work from the position
        // alone. Idling the looper afterwards runs the work the pick posts.
        places.getOnItemClickListener().onItemClick(null, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedPlaceReturnsItsFiveExtras() {
        SetDefaultPosition activity = open("Home");
        assertEquals("Home", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        ListAdapter predictions = type(activity, "opera");
        assertEquals(1, predictions.getCount());
        pick(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Together the five extras give the place id, name, latitude, longitude and address. The
        // coordinates must match within 1e-9.
        assertEquals("syd-opera", result.getStringExtra("placeId"));
        assertEquals("Sydney Opera House", result.getCharSequenceExtra("placeName").toString());
        assertEquals(-33.8568, result.getDoubleExtra("placeLat", 0), 1e-9);
        assertEquals(151.2153, result.getDoubleExtra("placeLng", 0), 1e-9);
        assertEquals("Bennelong Point, Sydney NSW 2000", result.getCharSequenceExtra("placeAddress").toString());
    }

    @Test
    public void predictionsStayWithinTheBounds() {
        // "station" gives just one prediction, syd-central, the one the test name counts as inside
        // the bounds.
        ListAdapter predictions = type(open("Home"), "station");
        assertEquals(1, predictions.getCount());
        assertEquals("syd-central", ((AutocompletePrediction) predictions.getItem(0)).getPlaceId());
    }

    @Test
    public void emptyTitleKeepsTheLayoutsAndBackCancels() {
        SetDefaultPosition activity = open("");
        // An empty title falls back to "Default position" in the title view.
        assertEquals("Default position", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        // The back button finishes the screen with RESULT_CANCELED.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void placeWithoutDetailsLeavesTheScreenOpen() {
        SetDefaultPosition activity = open("Home");
        // "kiosk" offers a prediction that has no details behind it. Picking it must leave the
        // screen open.
        assertEquals(1, type(activity, "kiosk").getCount());
        pick(activity, 0);
        assertFalse(activity.isFinishing());
    }
}
