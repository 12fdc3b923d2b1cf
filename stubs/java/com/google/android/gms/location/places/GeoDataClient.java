// Stand-in for the Play services GeoDataClient. The Places server is replaced by a search over
// stubs/data/places.json: predictions by text within the bounds, details by id.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class GeoDataClient {
    private final java.util.Set<String> mClosed = new java.util.HashSet<>();

    private List<Place> places() throws Exception {
        List<Place> places = new ArrayList<>();
        try (InputStream in = GeoDataClient.class.getResourceAsStream("/places.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONArray array = new JSONArray(scanner.next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (o.optBoolean("closed")) {
                    mClosed.add(o.getString("id"));
                }
                places.add(new Place(o.getString("id"), o.getString("name"),
                        o.getString("address"), new LatLng(o.getDouble("lat"), o.getDouble("lng"))));
            }
        }
        return places;
    }

    /** Predictions for the places whose name or address holds the query and that lie within the bounds. */
    public Task<List<AutocompletePrediction>> getAutocompletePredictions(String query, LatLngBounds bounds, Object filter) {
        try {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            String q = query.toLowerCase(Locale.ROOT);
            for (Place place : places()) {
                boolean inside = bounds == null || bounds.contains(place.getLatLng());
                String text = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT);
                if (inside && text.contains(q)) {
                    predictions.add(new AutocompletePrediction(place));
                }
            }
            return Tasks.forResult(predictions);
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
    }

    /** The details of the place with this id; the task fails for an unknown or closed place. */
    public Task<PlaceBufferResponse> getPlaceById(String placeId) {
        try {
            for (Place place : places()) {
                if (place.getId().equals(placeId) && !mClosed.contains(placeId)) {
                    return Tasks.forResult(new PlaceBufferResponse(Collections.singletonList(place)));
                }
            }
            return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + placeId));
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
    }
}
