/*
 * Lists a user's transaction history, the id appended unencoded to the URL. Sent as GET, or as
 * POST when a body is given.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class TransactionApi {
    public static void requestHistory(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.TRANSACTION_HISTORY_LIST + userId, headerParams, jsonObject, responseCallback);
    }
}
