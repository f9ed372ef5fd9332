/*
 * Shows sensor readings as name and value rows, where the value is joined with its unit or
 * replaced by N/A when missing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Sensor;

import java.util.List;

public class SensorAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Sensor> sensors;

    public SensorAdapter(Activity activity, List<Sensor> sensorList) {
        this.activity = activity;
        this.sensors = sensorList;
    }

    /**
     * Joins value and unit with one space, so "12" and "V" give "12 V". A null value gives "N/A"
     * whatever the unit.
     */
    private String formatValue(String value ,String valueStr){
        System.out.println("value: " + value + "   "+ (value!= null) + "   " + (value!= "null"));
        if(value != null){
            return value +" "+valueStr;
        }else{
            return "N/A";
        }
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Object getItem(int location) {
        return sensors.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
        {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Views are inflated only when none is passed in for reuse, and the inflater itself is
        // created once on the first bind.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_info_sensor, null);
        }

        TextView nameSensor = (TextView) convertView.findViewById(R.id.nameInfo);
        TextView valueSensor = (TextView) convertView.findViewById(R.id.valueInfo);

        Sensor sen = sensors.get(position);

        // Both texts are written only for sensors that have a name. For an unnamed sensor the row
        // keeps whatever the view already showed.
        if(sen.getName() != null){
            nameSensor.setText(sen.getName());
            valueSensor.setText(formatValue(sen.getValue(), sen.getUnit()));
        }

        return convertView;
    }
}
