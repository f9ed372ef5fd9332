/*
 * Fetches the latest Android version record by GET, or by POST when a JSON body is given.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class VersionApi {
    public static void getLatestVersion(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDetail(context, ApiUrls.VERSION_ANDROID, headerParams, jsonObject, responseCallback);
    }
}
