/*
 * Adapter over the caller's device list. It keeps the list reference, so later changes show after
 * notifyDataSetChanged, and it inflates rows through the activity's layout inflater.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Device;

import java.util.List;

/**
 * Rows of DeviceListFragment: device name and bar code.
 */
public class DeviceListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Device> devices;

    public DeviceListAdapter(Activity activity, List<Device> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across reordering or removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. Both text views are set on every bind, so no stale name or bar
        // code remains.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_device, parent, false);
        }
        Device device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.deviceName)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.deviceSerial)).setText(device.getBarCode());
        return convertView;
    }
}
