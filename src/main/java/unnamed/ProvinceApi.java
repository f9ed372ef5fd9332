/*
 * Lists provinces for a user, the id appended unencoded to the list URL. Sent as GET, or as POST
 * when a body is given.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class ProvinceApi {
    public static void getProvinces(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.PROVINCE_LIST + userId, headerParams, jsonObject, responseCallback);
    }
}
