package unnamed;

import org.json.JSONObject;

public class ApiResponse {
    private final String statusCode;
    private final JSONObject jsonObject;
    private final String message;

    ApiResponse(String statusCode, JSONObject jsonObject, String message) {
        this.statusCode = statusCode;
        this.jsonObject = jsonObject;
        this.message = message;
    }

    /** The HTTP status as text ("200", "404" ...); "-1" when no answer came. */
    public String getStatusCode() {
        return statusCode;
    }

    /** The answer's body, or null when it is empty or not a JSON object. */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getMessage() {
        return message;
    }
}
