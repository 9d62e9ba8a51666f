/*
 * Supplies a navigation list of eight resource strings and draws the first entry as a blue close
 * row. The labels are read once in the constructor, and the count, item and id overrides all use
 * that list instead of ArrayAdapter's own storage. getView inflates a row only when no view is
 * offered for reuse, and it keeps the row's two labels in a holder stored as the view's tag.
 */
package de.ov.epaper.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ov.epaper.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends ArrayAdapter {
    Context context;
    int layoutResource;
    /**
     * Menu labels in display order; position 0 is the close entry that getView styles differently.
     */
    List<String> menuItems = new ArrayList<>();

    /**
     * The context must be an Activity because getView casts it to get an inflater.
     */
    public MenuAdapter(final Context context, final int layoutResource) {
        super(context, layoutResource);

        this.layoutResource = layoutResource;
        this.context = context;
        menuItems.add(this.context.getString(R.string.menu_navigation_close));
        menuItems.add(this.context.getString(R.string.menu_registration));
        menuItems.add(this.context.getString(R.string.menu_privacy));
        menuItems.add(this.context.getString(R.string.menu_imprint));
        menuItems.add(this.context.getString(R.string.menu_terms));
        menuItems.add(this.context.getString(R.string.menu_facebook));
        menuItems.add(this.context.getString(R.string.menu_twitter));
        menuItems.add(this.context.getString(R.string.menu_update));
        notifyDataSetChanged();
    }

    public String getMenuItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder menuViewHolder;

        // A recycled view already carries its holder in the tag, so inflating and lookups happen
        // only for new rows.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(this.layoutResource, parent, false);

            menuViewHolder = new MenuViewHolder();
            menuViewHolder.menuText = (TextView)convertView.findViewById(R.id.menu_text);
            menuViewHolder.closeText = (TextView)convertView.findViewById(R.id.menu_close);

            convertView.setTag(menuViewHolder);
        } else {
            menuViewHolder = (MenuViewHolder)convertView.getTag();
        }

        String menuItem = this.menuItems.get(position);
        menuViewHolder.menuText.setText(menuItem);
        // Recycled rows keep earlier styling, so both branches set visibility and text colour.
        // INVISIBLE keeps the close label's layout space.
        if (position == 0) {
            menuViewHolder.closeText.setVisibility(View.VISIBLE);
            menuViewHolder.menuText.setTextColor(context.getResources().getColor(R.color.blue));
            menuViewHolder.closeText.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            menuViewHolder.closeText.setVisibility(View.INVISIBLE);
            menuViewHolder.menuText.setTextColor(context.getResources().getColor(R.color.solid_black));
        }

        return convertView;
    }

    static class MenuViewHolder {
        TextView menuText;
        TextView closeText;
    }
}
