package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Car;

import java.util.List;

/**
 * Rows of CarListFragment: manufacturer and model, licence plate.
 */
public class CarListAdapter2 extends BaseAdapter {
    private Activity activity;
    private List<Car> cars;

    public CarListAdapter2(Activity activity, List<Car> cars) {
        this.activity = activity;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_car, parent, false);
        }
        Car car = cars.get(position);
        ((TextView) convertView.findViewById(R.id.carName)).setText(
                car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName());
        ((TextView) convertView.findViewById(R.id.tvBks)).setText(car.getLicensePlate());
        return convertView;
    }
}
