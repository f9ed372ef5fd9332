/*
 * Reports the result of a request as an ApiResponse, through either onSuccess or onFailure.
 */
package unnamed;

public interface ResponseCallback<T> {
    void onSuccess(ApiResponse result);

    void onFailure(ApiResponse result);
}
