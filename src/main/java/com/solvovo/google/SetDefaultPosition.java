/*
 * Lets the user pick a place from autocomplete suggestions biased to a Sydney bounding box, then
 * hands that place back to the activity that started it. onCreate builds the Places GeoDataClient,
 * styles the status bar, shows an optional "title" extra and attaches the autocomplete adapter and
 * click listener to the text field. Tapping a suggestion starts an asynchronous getPlaceById
 * lookup. Its callback puts the place id, name, latitude, longitude and address into a result
 * Intent, sets RESULT_OK and finishes.
 */
package com.solvovo.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solvovo.R;

public class SetDefaultPosition extends Activity {
    private static final String TAG = "SetDefaultPosition";
    /**
     * The first LatLng is the south-west corner and the second the north-east corner, the order
     * LatLngBounds takes; the adapter uses this box to bias its suggestions.
     */
    private static final LatLngBounds SYDNEY_BOUNDS = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));
    protected GeoDataClient geoDataClient;
    private PlacesAutocompleteAdapter autoCompleteAdapter;
    /**
     * Reads only the place id of the tapped prediction; the full details arrive later in
     * placeDetailsCallback.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AutocompletePrediction item = autoCompleteAdapter.getPrediction(position);
            final String placeId = item.getPlaceId();

            Log.i(TAG, "Autocomplete item selected: " + item.getPrimaryText(null));

            // The activity stays open until this lookup completes, because only
            // placeDetailsCallback sets the result and finishes.
            geoDataClient.getPlaceById(placeId).addOnCompleteListener(placeDetailsCallback);
            Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
        }
    };
    private OnCompleteListener<PlaceBufferResponse> placeDetailsCallback = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(Task<PlaceBufferResponse> task) {
            PlaceBufferResponse places = null;
            try {
                // getResult throws if the lookup failed. The catch then logs the error and frees
                // the buffer, and the activity stays open with no result set, so the user can pick
                // again.
                places = task.getResult();
                Place place = places.get(0);
                Log.i(TAG, "Place details received: " + place.getName());
                // Each extra is copied out of the Place before release, because the Place belongs
                // to the buffer that release frees.
                Intent intent = new Intent();
                intent.putExtra("placeId", place.getId());
                intent.putExtra("placeName", place.getName());
                intent.putExtra("placeLat", place.getLatLng().latitude);
                intent.putExtra("placeLng", place.getLatLng().longitude);
                intent.putExtra("placeAddress", place.getAddress());
                places.release();
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception ex) {
                Log.e(TAG, "Place query did not complete.", ex);
                if (places != null) {
                    places.release();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the adapter below, which takes it as a constructor argument; the click
        // listener also uses it on each tap.
        geoDataClient = Places.getGeoDataClient(this, null);

        //设置系统statusBar的颜色
        setStatusBarColor(this, R.color.pageBackgroundColor);
        setContentView(R.layout.activity_set_default_position);

        TextView title = findViewById(R.id.titleText);

        Intent intent = getIntent();

        String titleStr = intent.getStringExtra("title");
        // The title is replaced only when the extra is present and non-empty; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(titleStr)) {
            title.setText(titleStr);
        }

        AutoCompleteTextView autoCompleteTextView = findViewById(R.id.autocomplete_places);

        autoCompleteTextView.setOnItemClickListener(onItemClickListener);
        // Makes the field take focus on open so the user can start typing at once.
        autoCompleteTextView.setFocusable(true);
        autoCompleteTextView.setFocusableInTouchMode(true);
        autoCompleteTextView.requestFocus();

        autoCompleteAdapter = new PlacesAutocompleteAdapter(this, geoDataClient, SYDNEY_BOUNDS, null);

        autoCompleteTextView.setAdapter(autoCompleteAdapter);
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no place
     * extras.
     */
    public void back(View view) {
        finish();
    }

    public void setStatusBarColor(Activity activity, int statusColor) {

        try {
            // Window.setStatusBarColor exists only from API 21, and it takes effect only when
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, hence the flag first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(statusColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
