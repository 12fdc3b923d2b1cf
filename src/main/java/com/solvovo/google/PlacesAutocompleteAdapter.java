/*
 * Feeds an AutoCompleteTextView with place predictions. The Filter's performFiltering runs off the
 * UI thread and blocks on the GeoDataClient task for the typed text, bounds and filter.
 * publishResults then replaces mResults, and getCount, getItem and getView read that list instead
 * of the ArrayAdapter's own storage. Picking a row writes the prediction's primary text into the
 * field.
 */
package com.solvovo.google;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Places client's predictions for what is typed, within the bounds, under the
 * AutoCompleteTextView.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {
    private final GeoDataClient mGeoDataClient;
    private final LatLngBounds mBounds;
    private final Object mPlaceFilter;
    /**
     * The only data the adapter shows. The superclass's item list is never filled, which is why
     * getCount and getItem are overridden.
     */
    private final List<AutocompletePrediction> mResults = new ArrayList<>();

    public PlacesAutocompleteAdapter(Context context, GeoDataClient geoDataClient, LatLngBounds bounds, Object filter) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mGeoDataClient = geoDataClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResults.get(position);
    }

    public AutocompletePrediction getPrediction(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getPrimaryText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the field is cleared, leaves the count at 0, and so
                // does a RuntimeException from the client or its task; publishResults then empties
                // the list.
                if (constraint != null) {
                    try {
                        List<AutocompletePrediction> predictions = mGeoDataClient.getAutocompletePredictions(constraint.toString(), mBounds, mPlaceFilter).getResult();
                        results.values = predictions;
                        results.count = predictions.size();
                    } catch (RuntimeException e) {
                        results.count = 0;
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResults.clear();
                // The old predictions are always cleared. With results, observers are told the
                // data changed; with none, they are told it is invalid.
                if (results != null && results.count > 0) {
                    mResults.addAll((List<AutocompletePrediction>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text written into the field when a row is picked: the prediction's
                // unstyled primary text.
                return resultValue instanceof AutocompletePrediction ? ((AutocompletePrediction) resultValue).getPrimaryText(null) : super.convertResultToString(resultValue);
            }
        };
    }
}
