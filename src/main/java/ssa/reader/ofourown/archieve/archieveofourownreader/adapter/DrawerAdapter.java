/*
 * Supplies the navigation drawer rows: each NavDrawerItem in the array becomes one row, inflated
 * from the given layout, that shows the item's icon resource and name.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NavDrawerItem;

public class DrawerAdapter extends ArrayAdapter<NavDrawerItem> {

    private final Context context;
    private final int layoutResourceId;
    private NavDrawerItem data[] = null;

    public DrawerAdapter(Context context, int layoutResourceId, NavDrawerItem[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, or this cast fails. The row takes its layout parameters
        // from parent but is not attached to it (false), because the list attaches rows itself.
        View row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        ImageView iconImg = (ImageView) row.findViewById(R.id.navDrawerImageView);
        TextView nameTxt = (TextView) row.findViewById(R.id.navDrawerTextView);

        // The same array is passed to super, so the positions the list asks for index this array
        // directly.
        NavDrawerItem drawerItem = data[position];

        iconImg.setImageResource(drawerItem.icon);
        nameTxt.setText(drawerItem.name);

        return row;
    }

}
