/*
 * Licence calls through RequestHelper. A user's licence check and the licence list go by GET, or
 * by POST when a body is given. An order is always a POST.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class LicenseApi {
    public static void checkUserLicense(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        // The user id is appended to the URL as it is, with no encoding or separator added.
        RequestHelper.requestDetail(context, ApiUrls.PACKET_LICENCE_USER + userId, headerParams, jsonObject, responseCallback);
    }

    public static void getPacketLicenses(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.PACKET_LICENCE_LIST, headerParams, jsonObject, responseCallback);
    }

    public static void createPacketOrder(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.PACKET_ORDER, headerParams, jsonObject, responseCallback);
    }
}
