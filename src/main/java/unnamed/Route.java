/*
 * Holds one parsed route: first-leg endpoints, addresses, distance, duration, step instructions
 * and overview path.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Route {
    public Distance distance;
    public Duration duration;
    public String endAddress;
    public LatLng endLocation;
    public String startAddress;
    public LatLng startLocation;
    public List<LatLng> points;
    public List<String> steps;
}
