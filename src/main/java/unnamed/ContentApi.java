/*
 * Sends a detail request to CONTENT with the id appended, so id "5" ends the path in "/content-5".
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class ContentApi {
    public static void pushContent(String id, Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback){
        RequestHelper.requestDetail(context,ApiUrls.CONTENT+id, headerParams, jsonObject, responseCallback);
    }
}
