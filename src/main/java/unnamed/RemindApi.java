/*
 * Reminder calls through RequestHelper: list, fetch, create, update, delete and a status change.
 * Each passes its map as query parameters and its body as JSON.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class RemindApi {
    public static void getReminds(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.LIST_REMIND, headerParams, jsonObject, responseCallback);
    }

    /**
     * Fetch, create, update and delete share one URL and differ only in method: GET (or POST with
     * a body), POST, PUT and DELETE.
     */
    public static void getRemind(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDetail(context, ApiUrls.REMIND, headerParams, jsonObject, responseCallback);
    }

    public static void createRemind(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.REMIND, headerParams, jsonObject, responseCallback);
    }

    public static void updateRemind(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestUpdate(context, ApiUrls.REMIND, headerParams, jsonObject, responseCallback);
    }

    /**
     * DELETE still sends the JSON body when one is given.
     */
    public static void deleteRemind(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDelete(context, ApiUrls.REMIND, headerParams, jsonObject, responseCallback);
    }

    /**
     * Status changes POST to a URL of their own, not the shared reminder URL.
     */
    public static void changeStatus(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.CHANGE_STATUS_REMIND, headerParams, jsonObject, responseCallback);
    }
}
