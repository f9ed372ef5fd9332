// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Google Play services places). The search
// here goes through Android's Geocoder, which finds addresses only, so the type filter changes nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    public static final class Builder {
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
