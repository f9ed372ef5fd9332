/*
 * Requests car body types as a list, appending the id to LIST_CAR_BODY_TYPE, so id "3" ends the
 * path in "/listCarBodyType-3".
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class CarBodyTypeApi {
    public static void getCarBodyType(String id, Context context, HashMap<String,Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback){
        RequestHelper.requestList(context,ApiUrls.LIST_CAR_BODY_TYPE+id,headerParams,jsonObject,responseCallback);
    }
}
