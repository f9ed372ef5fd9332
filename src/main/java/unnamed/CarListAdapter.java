/*
 * Adapter that binds each car of a list to a row with a name text and a plate text. It keeps the
 * caller's list reference rather than a copy, so changes to that list appear after
 * notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Car;

import java.util.List;

/**
 * Rows of the drawer's car menu. A car without manufacture (the blank one MainActivity appends
 * last) is the row that opens the car list.
 */
public class CarListAdapter extends BaseAdapter {
    private Context context;
    private List<Car> cars;

    public CarListAdapter(Context context, List<Car> cars) {
        this.context = context;
        this.cars = cars;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Object getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the index, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates list_car only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_car, parent, false);
        }
        Car car = cars.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.carName);
        TextView plate = (TextView) convertView.findViewById(R.id.tvBks);
        // Both texts are set on every branch, so a recycled row never keeps the previous car's
        // name or plate.
        if (car.getManufacture() == null) {
            name.setText(R.string.car);
            plate.setText("");
        } else {
            // A car with a manufacture must also have a model. Example: manufacture "X" with model
            // "Y" shows as "X Y".
            name.setText(car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName());
            plate.setText(car.getLicensePlate());
        }
        return convertView;
    }
}
