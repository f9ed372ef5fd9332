// Stand-in for com.google.android.gms.location.places.ui.PlaceAutocompleteFragment (Google Play services places):
// a framework fragment with a search input and a clear button. Text the user submits (the keyboard's search or
// done action) is looked up with Android's Geocoder; the first address found goes to the listener as a Place, and
// no address or a failed lookup gives onError. The view ids are the library's ids as merged into the app's R.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.lanvelix.iot.ccs.R;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private static final int ERROR = 13; // CommonStatusCodes.ERROR
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        input.setId(R.id.place_autocomplete_search_input);
        input.setHint(android.R.string.search_go);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        ImageButton clear = new ImageButton(getActivity());
        clear.setId(R.id.place_autocomplete_clear_button);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> input.setText(""));
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(clear);
        return layout;
    }

    private void search(String text) {
        if (listener == null) return;
        try {
            List<Address> found = new Geocoder(getActivity()).getFromLocationName(text, 1);
            if (found != null && !found.isEmpty()) {
                listener.onPlaceSelected(new Place(new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude())));
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            // reported below
        }
        listener.onError(new Status(ERROR));
    }

    public void setFilter(AutocompleteFilter filter) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
