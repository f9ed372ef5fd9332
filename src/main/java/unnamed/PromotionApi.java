/*
 * Fetches a user's promotion by GET, or by POST with a body. The int id is appended to the URL as
 * decimal text.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class PromotionApi {
    public static void getPromotion(int userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDetail(context, ApiUrls.PROMOTION + userId, headerParams, jsonObject, responseCallback);
    }
}
