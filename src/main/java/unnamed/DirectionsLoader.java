/*
 * Fetches directions between two coordinates from the Maps Directions web service and passes the
 * parsed routes to a DirectionsCallback. load calls onLoadStart, builds the request URL and runs
 * DirectionsTask. The task downloads the response body in the background, then parses it in
 * onPostExecute. parseRoutes builds one Route per returned route and calls onRoutesReceived once
 * with the list. A failed download or a JSON error ends with a printed stack trace and no
 * onRoutesReceived call.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsLoader {
    private String language;
    private DirectionsCallback callback;
    private LatLng origin;
    private LatLng destination;

    public DirectionsLoader(DirectionsCallback callback, LatLng origin, LatLng destination,String language) {
        this.callback = callback;
        this.origin = origin;
        this.destination = destination;
        this.language = language;
    }

    /**
     * Raw AsyncTask: params arrive as Object[] and are cast back to the String[] given in load.
     * Only the first URL is used.
     */
    class DirectionsTask extends AsyncTask {
        private DirectionsTask() {}

        /**
         * Returns the whole body with a newline after each line. A malformed URL or I/O error
         * prints the trace and returns null, which parseRoutes ignores.
         */
        protected String downloadContent(String... urls) {
            String url = urls[0];
            // The request url carries the api key, so it is masked in the log
            System.out.println("TRAFFIC Link: " + url.replaceAll("key=[^&]*", "key=***"));
            String data = "";
            InputStream iStream = null;
            URLConnection urlConnection = null;
            String line = "";
            try {
                URL requestUrl = new URL(url);
                // Creating a connection to communicate with url
                urlConnection = requestUrl.openConnection();
                // Reading data from url
                iStream = urlConnection.getInputStream();

                StringBuffer sb = new StringBuffer();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                // readLine strips line endings, so they are put back by hand.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                data = sb.toString();
                return data;
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A JSONException from any missing key drops the whole result, so the callback gets no
         * partial list.
         */
        protected void handleResponse(final String response) {
            try {
                parseRoutes(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadContent((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResponse((String) response);
        }
    }

    private void parseRoutes(final String response) throws JSONException {
        if (response != null) {
            final List<Route> routes = new ArrayList<Route>();
            final JSONObject result = new JSONObject(response);
            final JSONArray routeArray = result.getJSONArray("routes");
            for (int i = 0; i < routeArray.length(); i++) {
                final JSONObject routeObject = routeArray.getJSONObject(i);
                final Route route = new Route();
                final JSONObject overviewPolyline = routeObject.getJSONObject("overview_polyline");
                // Only legs[0] is read; any later legs of a route are ignored.
                final JSONObject leg = routeObject.getJSONArray("legs").getJSONObject(0);
                final JSONObject distance = leg.getJSONObject("distance");
                final JSONObject duration = leg.getJSONObject("duration");
                final JSONObject endLocation = leg.getJSONObject("end_location");
                final JSONObject startLocation = leg.getJSONObject("start_location");
                    // Raw html_instructions strings, markup included, one per step in order.
                    List<String> steps = new ArrayList<String>();
                    final JSONArray stepsArray = leg.getJSONArray("steps");
                    for (int j = 0; j < stepsArray.length(); j++) {
                        String instructionSteps = stepsArray.getJSONObject(j).getString("html_instructions");
                        steps.add(instructionSteps);
                        System.out.println("instructions: " + instructionSteps);
                    }
                // Each Distance and Duration keeps both the service's display text and its integer
                // value.
                route.distance = new Distance(
                        distance.getString("text"), distance.getInt("value")
                );
                route.duration = new Duration(
                        duration.getString("text"), duration.getInt("value")
                );
                route.endAddress = leg.getString("end_address");
                route.startAddress = leg.getString("start_address");
                route.startLocation = new LatLng(
                        startLocation.getDouble("lat"), startLocation.getDouble("lng")
                );
                route.endLocation = new LatLng(
                        endLocation.getDouble("lat"), endLocation.getDouble("lng")
                );
                // The path comes from the route's overview polyline, not from the individual
                // steps.
                route.points = decodePolyline(overviewPolyline.getString("points"));
                route.steps = steps;
                routes.add(route);
            }
            // Called once with every parsed route; an empty routes array gives an empty list.
            callback.onRoutesReceived(routes);
        }
    }


    /**
     * Coordinates are joined as "lat,lng", so origin (10.5, 106.7) becomes "origin=10.5,106.7".
     * The logged URL leaves out the language and the key.
     */
    private String buildUrl() {
        final LatLng origin = this.origin;
        final LatLng dest = this.destination;

        final String originCoords = origin.latitude + "," + origin.longitude;
        String destinationCoords = dest.latitude + "," + dest.longitude;
        String DIRECTION_URL_API = "https://maps.googleapis.com/maps/api/directions/json";
        String apiKey = "YOUR_API_KEY";
        System.out.println("DIRECTION_URL_API: " + DIRECTION_URL_API + "?origin=" + originCoords + "&destination=" + destinationCoords);
        return DIRECTION_URL_API + "?language="+language+"&origin=" + originCoords + "&destination=" + destinationCoords + "&key=" + apiKey;
    }

    // Стандартное декодирование google polyline
    private List<LatLng> decodePolyline(String poly) {
        // Each coordinate is a run of characters. Minus 63, the low 5 bits are data, and a value
        // of 0x20 or more means another chunk follows. Chunks fill result low bits first. An odd
        // result is negative: result 3 gives ~1 = -2, and result 4 gives 2. These are deltas added
        // to the running lat and lng, then divided by 1E5, so 3850000 becomes 38.5.
        int len = poly.length();
        int index = 0;
        List<LatLng> decoded = new ArrayList<LatLng>();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            decoded.add(new LatLng((lat / 1E5), (lng / 1E5)
            ));
        }
        return decoded;
    }

    /**
     * onLoadStart fires synchronously, before the request starts. AsyncTask.execute has to be
     * called from the main thread.
     */
    public void load() {
        callback.onLoadStart();
        new DirectionsTask().execute(new String[]{buildUrl()});
    }
}
