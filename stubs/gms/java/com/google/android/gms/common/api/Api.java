// Stand-in for com.google.android.gms.common.api.Api (Google Play services base): names a service for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
