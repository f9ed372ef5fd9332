/*
 * POSTs the JSON body to the feedback URL. RequestHelper sends the map as query parameters and
 * reports to the callback.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class FeedbackApi {
    public static void sendFeedback(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.FEEDBACK, headerParams, jsonObject, responseCallback);
    }
}
