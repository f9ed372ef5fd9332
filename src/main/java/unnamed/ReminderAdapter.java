/*
 * Lists reminders with a name and an on/off switch, and forwards switch toggles and row taps to
 * listeners the host sets. Rows are recycled, so each bind rewrites the name, the switch state and
 * both listeners for the current position.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Remind;

import java.util.List;

public class ReminderAdapter extends BaseAdapter {

    Activity activity;
    List<Remind> reminds;
    private LayoutInflater inflater;
    /**
     * Both listeners are called without checks, so the host must set them before the list can be
     * toggled or tapped.
     */
    SwitchListener switchListener;
    ClickListener clickListener;

    public Remind getRemind(int position) {
        return reminds.get(position);
    }

    public interface SwitchListener{
        void onSwitchChanged(int position, boolean isCheck);
    }

    public interface ClickListener{
        void onItemClick(int position);
    }

    public ReminderAdapter(Activity activity, List<Remind> reminds){
        this.activity = activity;
        this.reminds = reminds;
    }

    public void setSwitchListener(SwitchListener switchListener){
        this.switchListener = switchListener;
    }

    public void setClickListener(ClickListener clickL){
        this.clickListener = clickL;
    }

    @Override
    public int getCount() {
        return reminds.size();
    }

    @Override
    public Object getItem(int position) {
        return getRemind(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null){
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if(convertView == null){
            // Passing the parent with attachToRoot false lets the row take its layout params from
            // the list without being added to it here.
            convertView = inflater.inflate(R.layout.list_remind, parent, false);
        }

        Remind r = getRemind(position);

        TextView nameRemind = (TextView)convertView.findViewById(R.id.remindName);
        if(r != null) {
            nameRemind.setText(r.getName());
        }

        Switch statusRemind = (Switch) convertView.findViewById(R.id.switchStatus);
        if(statusRemind != null){
            // The tag records which position the switch now shows, and the listener compares
            // against it to drop stale events.
            statusRemind.setTag(position);

            // A status of 1 checks the switch, and any other value unchecks it.
            if(r.getStatus().byteValue() == 1)
                statusRemind.setChecked(true);
            else
                statusRemind.setChecked(false);

            statusRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // setChecked above runs while the previous listener is still attached. If this
                    // view moved from position 0 to 5, the tag is already 5 while the old listener
                    // holds 0, so the programmatic change is not reported.
                    if(compoundButton.getTag().equals(position)){
                        switchListener.onSwitchChanged(position, b);
                    }
                }
            });
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });

        return convertView;
    }
}
