/*
 * Lists wards for a user, the id appended unencoded to the list URL. Sent as GET, or as POST with
 * a body.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class WardApi {
    public static void getWards(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.WARD_LIST + userId, headerParams, jsonObject, responseCallback);
    }
}
