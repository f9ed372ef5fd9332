/*
 * Backs an expandable menu whose groups come from a list in order, and whose child labels come
 * from a map keyed by each group object. Header rows show the group title with an arrow that flips
 * with the expanded state. Child rows show a label, and the logout entries are drawn in red with
 * their icon. Views are inflated only when the list passes no reusable one, so each bind sets
 * every visual property it touches.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.GroupExpanable;

import java.util.HashMap;
import java.util.List;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<GroupExpanable> groups;
    /**
     * Must hold every group in groups as a key, because getChild and getChildrenCount look the
     * group up here and call methods on the result.
     */
    private HashMap<GroupExpanable, List<String>> children;

    public ExpandableMenuAdapter(Context context, List<GroupExpanable> groups, HashMap<GroupExpanable, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two lookups: the position gives the group object, the group gives its list of child
        // strings, and the child index picks one string.
        return this.children.get(this.groups.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        ImageView imgChild = (ImageView) convertView.findViewById(R.id.iconChild);
        txtListChild.setText(childText);
        // Recycled child views may come from either case, so both branches set the text colour and
        // the icon visibility. Only the two literal labels compared here, one of them "Logout",
        // take the red style. INVISIBLE keeps the icon's space, so the labels stay aligned.
        if(txtListChild.getText().toString().equals("Đăng xuất") || txtListChild.getText().toString().equals("Logout")){
            txtListChild.setTextColor(Color.parseColor("#D0011B"));
            imgChild.setVisibility(View.VISIBLE);
        }else{
            txtListChild.setTextColor(Color.parseColor("#34495e"));
            imgChild.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupExpanable headerTitle = (GroupExpanable) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle.getTitle());

        ImageView img = (ImageView) convertView.findViewById(R.id.img_expand);
        // The arrow is shown only for groups flagged to expand. Other groups hide it but still
        // keep its space.
        if(headerTitle.getExpand()){
            img.setVisibility(View.VISIBLE);
        }else{
            img.setVisibility(View.INVISIBLE);
        }
        // The drawable follows the list's own expanded state, so it is set on every bind even when
        // the arrow is hidden.
        if (isExpanded) {
            img.setBackgroundResource(R.drawable.ic_arrow_up);
        } else {
            img.setBackgroundResource(R.drawable.ic_arrown_down);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions and are not tied to the data, so stable ids are not claimed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
