/*
 * Supplies a fixed seven-entry tools menu. The second label depends on the constructor flags,
 * getView picks each icon by row position, and row 3's label is read from the chSortType
 * preference at bind time, so it follows the current setting whenever that row is redrawn.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import iptv.app.R;

import ixnolix.app.common.App;

import util.Prefs;

public class MenuToolsAdapter extends BaseAdapter {

    private final String[] items;

    public MenuToolsAdapter(boolean favTags, boolean fileTags) {
        // Positions matter: the switch in getView and the i == 3 check map icons and sort text by
        // index, so the array and those checks change together. Either flag being true gives the
        // remove label.
        this.items  = new String[] {"Info", (favTags || fileTags) ? "Remove Favourite" : "Add Favourite", "EPG", "Sort", "All channels", "Groups", "External Player"};
    }

    @Override
    public String getItem(int i) {
        return this.items[i];
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // The holder keeps both lookups in the view tag for recycled rows.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.line_menu_tools, viewGroup, false);
            holder = new ViewHolder();
            holder.iconView = view.findViewById(R.id.menuToolsPicon);
            holder.textView = view.findViewById(R.id.menuToolsItem);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String item = getItem(i);

        switch (i) {
            case 0: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_info));
                break;
            }
            case 1: {
                // Picks the icon from the label text: only Add Favourite contains add, so Remove
                // Favourite gets the remove icon.
                if (item.toLowerCase().contains("add")) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_fav_add));
                } else {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_fav_remove));
                }
                break;
            }
            case 2: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_epg));
                break;
            }
            case 3: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_sort));
                break;
            }
            case 4: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_all_channels));
                break;
            }
            case 5: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_group));
                break;
            }
            case 6: {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_ext_player2));
                break;
            }
        }

        // The sort entry shows the current sort mode
        if (i == 3) {
            // An empty preference shows plain Sort; a non-numeric one counts as 0 and shows Sort
            // A-Z. For a number other than 0, 1 or 2 no text is set, so the view keeps whatever it
            // showed before.
            if (!Prefs.get("chSortType").isEmpty()) {
                int sType = 0;
                try {
                    sType = Integer.parseInt(Prefs.get("chSortType"));
                } catch (NumberFormatException exception) {
                    sType = 0;
                }
                if (sType == 0) {
                    holder.textView.setText("Sort A-Z");
                } else if (sType == 1) {
                    holder.textView.setText("Sort Z-A");
                } else if (sType == 2) {
                    holder.textView.setText("Unsort");
                }
            } else {
                holder.textView.setText("Sort");
            }
        } else {
            holder.textView.setText(item);
        }

        return view;

    }

    /**
     * Cached icon and label views for one inflated row.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView textView;
    }

}
