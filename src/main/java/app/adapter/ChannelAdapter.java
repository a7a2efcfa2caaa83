/*
 * Turns JSON channel data into list rows for one group at a time. The constructor and
 * updateChannels run filterChannels to cut the chosen group's slice out of the full channel array
 * into visibleChannels, which getCount, getItem and getView then index. getView fills each row
 * with a number, icon, name, current EPG title with progress and minutes left, and markers for
 * favourites, timers and arc rules. setEpg swaps the EPG source for later bindings without
 * rebuilding the slice.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import iptv.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.common.App;

import app.playlist.ErrorLogger;

public class ChannelAdapter extends BaseAdapter implements ListAdapter {

    private final Activity activity;

    private final JSONArray channels;
    /**
     * Group objects whose pos string is the channel index where that group starts; group n
     * (counting from 1) reads its start from entry n - 1 and its end from entry n.
     */
    private final JSONArray positions;
    /**
     * Each rule has a check array of URL substrings and a channels string that is searched for the
     * quoted chNr.
     */
    private final JSONArray arcRules;
    /**
     * Entries carry chUrl and chNr; getView needs both to match before it shows a channel's
     * favourite marker.
     */
    private final JSONArray favourites;
    private final JSONObject timers;
    /**
     * Text searched for a quoted chNr to choose a prebuilt icon; hiIconChannels is consulted
     * first.
     */
    private final String iconChannels;
    private final String hiIconChannels;

    private JSONArray visibleChannels;
    /**
     * Holds epg1, start1 and start2 objects keyed by chNr; when null, rows show no EPG.
     */
    private JSONObject epg;

    /**
     * Zero selects all channels; a higher value is a 1-based index into positions and also makes
     * rows show the channel's pos as their number.
     */
    private int group;

    public ChannelAdapter(Activity activity, JSONArray channels, JSONArray positions, String iconChannels, String hiIconChannels, JSONObject epg, int group, JSONArray arcRules, JSONArray favourites, JSONObject timers) {
        this.activity = activity;
        this.channels = channels;
        this.positions = positions;
        this.iconChannels = iconChannels;
        this.hiIconChannels = hiIconChannels;
        this.epg = epg;
        this.arcRules = arcRules;
        this.favourites = favourites;
        this.timers = timers;
        this.group = group;

        this.visibleChannels = filterChannels(channels, positions, group, favourites);
    }

    // Collects the channels between the start of the selected group and the start of the next one;
    // with group 0 all channels without a favourite position are taken.
    private JSONArray filterChannels(JSONArray channels, JSONArray positions, int group, JSONArray favourites) {
        JSONArray activeChannels = new JSONArray();

        // Both bounds are channel indexes; the loop below takes indexes firstChannelPos + 1
        // through lastChannelPos inclusive.
        int lastChannelPos = 0;
        int firstChannelPos = 0;

        // A null positions array counts as zero groups; with group above 0 the optJSONObject
        // then yields null and the catch below falls back to the whole list.
        int groupCount = positions != null ? positions.length() : 0;
        if (group == 0) {
            lastChannelPos = channels.length() - 1;
        } else {
            int prevGroup = group - 1;
            try {
                // Example: pos values 0, 12, 30 with 50 channels and group 2 take indexes 13 to
                // 30; group 3 equals groupCount and takes 31 to 49. Only a NullPointerException is
                // caught, so a non-numeric pos still throws.
                int firstPos = Integer.parseInt(positions.optJSONObject(prevGroup).optString("pos"));
                if (group == groupCount) {
                    lastChannelPos = channels.length() - 1;
                } else {
                    lastChannelPos = Integer.parseInt(positions.optJSONObject(group).optString("pos"));
                }
                firstChannelPos = firstPos;
            } catch (NullPointerException ne) {
                // firstChannelPos is still 0 here, so a missing group entry yields every channel
                // from index 1 on.
                lastChannelPos = channels.length() - 1;
                ErrorLogger.logError(ne);
            }
        }

        // Index 0 is never included, since the loop starts one past firstChannelPos even in
        // group 0.
        for (int i = (firstChannelPos + 1); i < (lastChannelPos + 1); i++) {

            String chFavPos = "";
            if (channels.optJSONObject(i) != null) {
                chFavPos = channels.optJSONObject(i).optString("favPos");
            }
            // Group 0 leaves out channels that carry a favPos; inside a group every index in range
            // is copied, favPos or not.
            if (group == 0) {
                if (chFavPos.isEmpty()) {
                    activeChannels.put(channels.optJSONObject(i));
                }
            } else {
                activeChannels.put(channels.optJSONObject(i));
            }

        }

        return activeChannels;

    }

    /**
     * Rebuilds the visible list and returns it; the stored channels, positions and favourites
     * fields are not replaced, while group is, so getView numbers rows by the new group.
     */
    public JSONArray updateChannels(JSONArray channels, JSONArray positions, int group, JSONArray favourites) {
        this.group = group;
        this.visibleChannels = filterChannels(channels, positions, group, favourites);
        return this.visibleChannels;
    }

    @Override
    public JSONObject getItem(int i) {
        // Returns null on an empty list; an index past the end also gives null through
        // optJSONObject, which getView checks for.
        if (visibleChannels.length() == 0)
            return null;
        else
            return visibleChannels.optJSONObject(i);
    }

    /**
     * Does not notify the list, so rows already on screen keep their old EPG text until they are
     * bound again.
     */
    public void setEpg(JSONObject epg) {
        this.epg = epg;
    }

    @Override
    public int getCount() {
        if (visibleChannels.length() == 0)
            return 0;
        else
            return visibleChannels.length();
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so the same channel gets a different id after the group
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        View rowView = view;

        // Rows are inflated only when none is recycled; the holder caches lookups in the tag, so
        // every bind must set each property again or another channel's values would remain.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.line_chan, viewGroup, false);
            holder = new ViewHolder();
            holder.numberView = rowView.findViewById(R.id.eachMenuNo);
            holder.favView = rowView.findViewById(R.id.eachMenuFav);
            holder.piconView = rowView.findViewById(R.id.eachMenuPicon);
            holder.piconTextView = rowView.findViewById(R.id.eachMenuPiconText);
            holder.nameView = rowView.findViewById(R.id.eachMenuName);
            holder.favItemView = rowView.findViewById(R.id.eachFavItem);
            holder.arcItemView = rowView.findViewById(R.id.eachArcItem);
            holder.timerItemView = rowView.findViewById(R.id.eachTimerItem);
            holder.epgView = rowView.findViewById(R.id.eachMenuEPG);
            holder.leftView = rowView.findViewById(R.id.eachMenuLeft);
            holder.progressView = rowView.findViewById(R.id.eachMenuProgress);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        JSONObject item = getItem(i);

        // A null item leaves a recycled row showing whatever channel it held before.
        if (item != null) {

            // Group 0 (all channels) numbers rows by list position (row 0 shows "1"); inside a
            // group the channel's own pos is shown.
            String chNo = group == 0 ? String.valueOf(i + 1) : item.optString("pos");
            String chNr = item.optString("chNr");
            String chUrl = item.optString("chUrl");
            String logo = item.optString("logo");
            String logoSmall = item.optString("logoSmall");
            String chArc = item.optString("chArc");
            String favPos = item.optString("favPos");
            String origPos = !item.optString("origPos").isEmpty() ? item.optString("origPos") : item.optString("pos");

            String startNow = "";
            String endNow = "";
            String epgNow = "";

            try {
                // The ext channel number skips EPG lookup. A missing object stops the sequence
                // with values read before it kept: epg1 present but start1 missing keeps the title
                // and draws no progress.
                if (epg != null && !chNr.equals("ext")) {
                    epgNow = epg.optJSONObject("epg1").optString(chNr);
                    startNow = epg.optJSONObject("start1").optString(chNr);
                    endNow = epg.optJSONObject("start2").optString(chNr);
                } else {
                    epgNow = "";
                    startNow = "";
                    endNow = "";
                }
            } catch (NullPointerException ne) {
                ErrorLogger.logError(ne);
            }

            // For "avi" channels the video id from the URL is shown instead of the EPG title
            if (chNr.equals("avi")) {
                String[] urlParts = chUrl.split("/");
                // Example: a URL ending in /watch?v=X1 gives the segment watch?v=X1 and the shown
                // text X1.
                epgNow = urlParts[urlParts.length - 1].replace("watch?v=", "");
            }

            String timeLeft = "";

            // Without an EPG title, or without its start or end time, no progress or remaining
            // time is shown; a non-numeric start or end still throws.
            if (epgNow == null || epgNow.isEmpty() || startNow.isEmpty() || endNow.isEmpty() || chNr.equals("avi")) {
                holder.progressView.setVisibility(View.GONE);
                holder.progressView.setProgress(0);
            } else {

                long cTime = System.currentTimeMillis() / 1000;

                // Example: start 1000, end 4600, now 2800 give timeEND ceil(1800 / 60) = 30,
                // timeLength 3600 / 60 = 60 and percent round(30 / 60 * 100) = 50, shown as +30.
                int timeEND = (int) Math.ceil((Long.parseLong(endNow) - cTime) / (float) 60);
                int timeLength = (int) (Long.parseLong(endNow) - Long.parseLong(startNow)) / 60;

                timeLeft = "+" + Integer.toString(timeEND);

                int percent = Math.round(((float) (timeLength - timeEND) / timeLength) * 100);

                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(percent);

            }

            if (!favPos.isEmpty()) {
                holder.numberView.setText(favPos);
            } else {
                holder.numberView.setText(chNo);
            }

            holder.favView.setVisibility(View.GONE);
            holder.numberView.setVisibility(View.VISIBLE);

            // Icons are tried in order: hiIconChannels, iconChannels, logoSmall, logo, then a
            // stock drawable with two letters of the name. The quotes make chNr match a whole
            // token, so 12 does not match 123.
            if (this.hiIconChannels.contains("\"" + chNr + "\"")) {
                holder.piconTextView.setText("");
                if (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    Glide.with(App.context).load("https://img.channelicons.example/icons_hi/small_hi/youtube.png").into(holder.piconView);
                } else if (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    Glide.with(App.context).load("https://img.channelicons.example/icons_hi/small_hi/vk.png").into(holder.piconView);
                } else {
                    Glide.with(App.context).load("https://img.channelicons.example/icons_hi/small_hi/" + chNr + ".png").into(holder.piconView);
                }
            } else if (this.iconChannels.contains("\"" + chNr + "\"")) {
                holder.piconTextView.setText("");
                if (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    Glide.with(App.context).load("https://img.channelicons.example/icons/small/youtube.png").into(holder.piconView);
                } else if (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    Glide.with(App.context).load("https://img.channelicons.example/icons/small/vk.png").into(holder.piconView);
                } else {
                    Glide.with(App.context).load("https://img.channelicons.example/icons/small/" + chNr + ".png").into(holder.piconView);
                }
            } else if (logoSmall != null && !logoSmall.isEmpty() && logoSmall.trim().length() != 0) {
                holder.piconTextView.setText("");
                Glide.with(App.context).load(logoSmall).placeholder(R.drawable.ch_tvg_logo).into(holder.piconView);
            } else if (logo != null && !logo.isEmpty() && logo.trim().length() != 0) {
                holder.piconTextView.setText("");
                Glide.with(App.context).load(logo).placeholder(R.drawable.ch_tvg_logo).into(holder.piconView);
            } else {
                // A name shorter than two characters makes substring throw, and the catch blanks
                // the letters; for example A gives an empty label.
                holder.piconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ch_ext));
                try {
                    holder.piconTextView.setText(item.optString("chName").substring(0, 2));
                } catch (StringIndexOutOfBoundsException e) {
                    holder.piconTextView.setText("");
                }
            }


            holder.nameView.setText(item.optString("chName"));

            // Because timers is searched as text, a quoted origPos anywhere in it, as key or
            // value, shows the timer marker.
            if (timers.toString().contains("\"" + origPos + "\"")) {
                holder.timerItemView.setVisibility(View.VISIBLE);
            } else {
                holder.timerItemView.setVisibility(View.GONE);
            }

            // Channels that already have a favPos never show the favourite marker; others show it
            // when some favourites entry matches both chUrl and chNr.
            if (favourites.length() > 0 && favPos.isEmpty()) {
                boolean isPresentFav = false;
                for (int w = 0; w < favourites.length(); w++) {
                    if (favourites.optJSONObject(w).optString("chUrl").equals(chUrl) && favourites.optJSONObject(w).optString("chNr").equals(chNr)) {
                        isPresentFav = true;
                        break;
                    }
                }
                if (isPresentFav) {
                    holder.favItemView.setVisibility(View.VISIBLE);
                } else {
                    holder.favItemView.setVisibility(View.GONE);
                }
            } else {
                holder.favItemView.setVisibility(View.GONE);
            }

            // A channel has an archive if it says so itself or if one of the archive rules matches its URL and number
            boolean isPresent = false;
            if (chArc.isEmpty()) {
                arcLoop:
                for (int k = 0; k < arcRules.length(); k++) {
                    JSONArray checks = arcRules.optJSONObject(k).optJSONArray("check");
                    String channels = arcRules.optJSONObject(k).optString("channels");
                    for (int l = 0; l < checks.length(); l++) {
                        // A rule matches when the URL contains any of its check strings and its
                        // channels text has the quoted chNr; the labelled break stops at the first
                        // match over all rules.
                        if (chUrl.contains(checks.optString(l)) && channels.contains("\"" + chNr + "\"")) {
                            isPresent = true;
                            break arcLoop;
                        }
                    }
                }
            } else {
                isPresent = true;
            }

            if (isPresent) {
                holder.arcItemView.setVisibility(View.VISIBLE);
            } else {
                holder.arcItemView.setVisibility(View.GONE);
            }

            // Both texts are set even when empty, which clears values left on a recycled row.
            holder.epgView.setText(epgNow);
            holder.leftView.setText(timeLeft);

        }

        return rowView;

    }

    /**
     * One instance per inflated row, kept in its tag and reused whenever that row is recycled.
     */
    private static class ViewHolder {
        TextView numberView;
        View favView;
        ImageView piconView;
        TextView piconTextView;
        TextView nameView;
        View favItemView;
        View arcItemView;
        View timerItemView;
        TextView epgView;
        TextView leftView;
        ProgressBar progressView;
    }

}
