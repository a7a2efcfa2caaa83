/*
 * Lists playlist groups from a JSON array, each row showing its 1-based list number, an icon, the
 * name and a channel count. The count is the gap between this group's pos and the next one's, and
 * for the last group the gap to the channelCount given at construction.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import iptv.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter implements ListAdapter {

    private final Activity activity;
    /**
     * Objects with name and pos strings; sizes are computed as differences of neighbouring pos
     * values.
     */
    private JSONArray groups;
    /**
     * Total channel count, used only to size the last group.
     */
    private final int channelCount;

    public GroupAdapter(Activity activity, JSONArray groups, int channelCount) {
        this.activity = activity;
        this.groups = groups;
        this.channelCount = channelCount;
    }

    @Override
    public JSONObject getItem(int i) {
        if (this.groups.length() == 0)
            return null;
        else
            return this.groups.optJSONObject(i);
    }

    @Override
    public int getCount() {
        if (this.groups.length() == 0)
            return 0;
        else
            return this.groups.length();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        View rowView = view;

        // Inflates once and reuses the holder from the tag; all four views are set on every bind.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.line_group, viewGroup, false);
            holder = new ViewHolder();
            holder.numberView = rowView.findViewById(R.id.eachGroupNo);
            holder.piconView = rowView.findViewById(R.id.eachGroupPicon);
            holder.nameView = rowView.findViewById(R.id.eachGroupName);
            holder.sizeView = rowView.findViewById(R.id.eachGroupSize);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        JSONObject item = getItem(i);

        String gName = item.optString("name");
        String gPos = item.optString("pos");
        // Group size is the distance to the next group's start, or to the end of the channel list for the last group
        int gLen;
        // Example: pos values 0 and 12 with channelCount 50 give sizes 12 and 38.
        if ((i + 1) != getCount()) {
            gLen = Integer.parseInt(getItem(i + 1).optString("pos")) - Integer.parseInt(gPos);
        } else {
            gLen = channelCount - Integer.parseInt(gPos);
        }

        // The shown number is the list position plus one, not the pos value.
        holder.numberView.setText(Integer.toString(i + 1));
        // Only an exact, case-sensitive name Favourites gets the favourite icon.
        if (gName.equals("Favourites")) {
            holder.piconView.setImageDrawable(activity.getDrawable(R.drawable.ic_fav_active));
        } else {
            holder.piconView.setImageDrawable(activity.getDrawable(R.drawable.groups));
        }
        holder.nameView.setText(gName);
        holder.sizeView.setText(Integer.toString(gLen) + " Channels");

        return rowView;

    }

    private static class ViewHolder {
        TextView numberView;
        ImageView piconView;
        TextView nameView;
        TextView sizeView;
    }

}
