/*
 * Lists manufacturers for a user, whose id is appended unencoded to the list URL. Sent as GET
 * without a body, POST with one.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class ManufactureRequest {
    public static void getManufactures(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.LIST_MANUFACTURE + userId, headerParams, jsonObject, responseCallback);
    }
}
