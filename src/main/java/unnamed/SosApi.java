/*
 * SOS number calls: the list goes by GET (POST when a body is given), and an update goes by PUT to
 * a separate URL, both via RequestHelper.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class SosApi {
    public static void getSosNumberList(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.SOS_LIST, headerParams, jsonObject, responseCallback);
    }

    public static void updateSosNumber(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestUpdate(context, ApiUrls.SOS, headerParams, jsonObject, responseCallback);
    }
}
