/*
 * Queries locations within a radius via RequestHelper: GET, or POST when a JSON body is given.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class TrafficApi {
    public static void request(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.LOCATION_RADIUS, headerParams, jsonObject, responseCallback);
    }
}
