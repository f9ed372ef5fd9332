/*
 * Shows one list row per DTC from the list it is given. getView inflates the list_dtc layout, or
 * reuses a recycled row, and fills the row's code, content and time text views from the entry at
 * that position.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.DTC;

import java.util.List;

/**
 * Rows of DiagnoseFragment's trouble code list: code, content, time.
 */
public class DtcAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference, not copied. After the caller changes the list, it must call
     * notifyDataSetChanged for the rows to follow.
     */
    private List<DTC> dtcs;

    public DtcAdapter(Activity activity, List<DTC> dtcs) {
        this.activity = activity;
        this.dtcs = dtcs;
    }

    @Override
    public int getCount() {
        return dtcs.size();
    }

    @Override
    public Object getItem(int position) {
        return dtcs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list view attaches the row itself.
            convertView = activity.getLayoutInflater().inflate(R.layout.list_dtc, parent, false);
        }
        DTC dtc = dtcs.get(position);
        ((TextView) convertView.findViewById(R.id.code)).setText(dtc.getCode());
        ((TextView) convertView.findViewById(R.id.content)).setText(dtc.getContent());
        ((TextView) convertView.findViewById(R.id.time)).setText(dtc.getTime());
        return convertView;
    }
}
