/*
 * Told when loading starts and then given the parsed routes.
 */
package unnamed;

import java.util.List;

public interface DirectionsCallback {
    void onLoadStart();
    void onRoutesReceived(List<Route> routes);
}
