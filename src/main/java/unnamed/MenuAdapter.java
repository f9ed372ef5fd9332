/*
 * Draws cells for menu items on top of ReorderableListAdapter. Each item's string form is a code
 * that picks the cell's title and icon from two maps given at construction.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;

import java.util.HashMap;
import java.util.List;

public class MenuAdapter extends ReorderableListAdapter {
    private HashMap<String, Integer> icons;
    private HashMap<String, String> titles;

    public MenuAdapter(Context context, List<?> objects, HashMap<String, Integer> icons, int columnCount, HashMap<String, String> titles) {
        super(context, objects, columnCount);
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_menu_location,  null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            // The holder was stored as the view's tag when the cell was inflated, so recycled
            // cells skip the findViewById calls.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position).toString());
        return v;
    }

    /**
     * Caches the cell's text and image views. Being an inner class, it reads the adapter's title
     * and icon maps directly.
     */
    class ViewHolder {
        private TextView nameView;
        private ImageView iconView;

        private ViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.txtMenu);
            iconView = (ImageView) convertView.findViewById(R.id.imMenu);
        }

        void bind(String code) {
            nameView.setText(titles.get(code));
            // The icon map must hold an entry for every item code, because the Integer looked up
            // here is unboxed to an int resource id.
            iconView.setImageResource(icons.get(code));
        }
    }
}
