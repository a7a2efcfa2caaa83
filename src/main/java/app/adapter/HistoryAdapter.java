/*
 * Shows the values of an Integer-to-String map as one-line text rows, in the iteration order
 * captured at construction; later additions to or removals from the map do not appear.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import iptv.app.R;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {

    private final ArrayList<Map.Entry<Integer, String>> entries = new ArrayList<>();

    public HistoryAdapter(Map<Integer, String> list) {
        entries.addAll(list.entrySet());
    }

    @Override
    public Map.Entry<Integer, String> getItem(int i) {
        return entries.get(i);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int i) {
        // The map key doubles as the row id, so click listeners get the key back directly.
        return entries.get(i).getKey();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Recycled rows skip inflation only; the text view is looked up on every bind.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.line_history, viewGroup, false);
        }

        Map.Entry<Integer, String> item = getItem(i);

        ((TextView) view.findViewById(R.id.historyItem)).setText(item.getValue());

        return view;
    }
}
