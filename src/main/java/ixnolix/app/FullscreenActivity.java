/*
 * Plays TV channels full screen, with one ListView over the video that shows the channel, menu,
 * group or history rows. PlaylistTask downloads the playlist or falls back to the stored copy,
 * showPlaylist merges the stored favourites and builds the channel adapter, and the task then
 * plays the remembered channel. The click listener dispatches on whichever adapter the list holds;
 * play hands each channel URL to StreamTask, which resolves it off the main thread and starts the
 * VideoView. The playlist, favourites, epg and current fields are shared by all handlers, and
 * Prefs keeps currentChannel, currentGroup, favourites, chData and chSortType between starts. Keys
 * are passed on untouched until the playlist has loaded.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.VideoView;

import app.adapter.ChannelAdapter;
import app.adapter.GroupAdapter;
import app.adapter.HistoryAdapter;
import app.adapter.MenuToolsAdapter;
import app.playlist.ChannelStore;
import app.playlist.ErrorLogger;
import app.playlist.HttpClient;
import app.playlist.VideoUrlExtractor;

import iptv.app.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Prefs;

/**
 * The TV channel screen: plays the current channel in a VideoView, with one list over it that
 * shows the channels, the menu, the groups or the history.
 */
public class FullscreenActivity extends Activity {

    /**
     * Filled by HttpClient.parseChannelPlaylist when the playlist arrives as an object with icon
     * and archive arrays, as the HttpClient tests show; iconListSmall, iconListSmallHi and
     * archiveList are handed to ChannelAdapter.
     */
    public static String iconList = "";
    public static String iconListSmall = "";
    public static String iconListHi = "";
    public static String iconListSmallHi = "";
    public static JSONArray archiveList = new JSONArray();

    private VideoView videoView;
    private ListView listView;
    private ChannelAdapter channelAdapter;
    /** The parsed list: the group array at index 0, then the channels, favourites last. */
    private JSONArray playlist;
    /**
     * Parsed from the "favourites" preference in showPlaylist, changed in place by menu entry 1,
     * then written back as JSON text.
     */
    private JSONArray favourites;
    /**
     * Null until an EpgTask returns a parsed object; its "epg1" object maps a chNr to the
     * programme title.
     */
    private JSONObject epg;
    /**
     * The last channel given to play, null before the first one plays; the menu's info, favourite
     * and external-player entries act on it.
     */
    private JSONObject current;
    /** Played channels: playlist index to name. */
    private final LinkedHashMap<Integer, String> history = new LinkedHashMap<>();
    /**
     * All three tasks are kept so onDestroy can cancel them, and streamTask also so a newer play
     * can cancel the older one.
     */
    private AsyncTask playlistTask;
    private AsyncTask epgTask;
    private AsyncTask streamTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogger.logMessage("onCreate " + getClass().getSimpleName());
        setContentView(R.layout.fullscreen);
        videoView = findViewById(R.id.videoView);
        listView = findViewById(R.id.channelList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One ListView shows four kinds of rows, so the adapter type decides what a click
                // means.
                Object adapter = parent.getAdapter();
                if (adapter instanceof ChannelAdapter) {
                    play(channelAdapter.getItem(position));
                } else if (adapter instanceof MenuToolsAdapter) {
                    menuAction(position);
                } else if (adapter instanceof GroupAdapter) {
                    // Row p selects group p + 1, which leaves group 0 to menu entry 4.
                    showGroup(position + 1);
                } else {
                    // History rows have the channel's playlist index as their id.
                    play(playlist.optJSONObject((int) id));
                }
            }
        });
        // With the plistUpdate extra set to true, the playlist is downloaded even when a stored
        // copy exists.
        playlistTask = new PlaylistTask().execute(getIntent().getBooleanExtra("plistUpdate", false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The immersive flags are set again on every resume, so the bars stay hidden after the
        // user comes back to the screen.
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorLogger.logMessage("onDestroy " + getClass().getSimpleName());
        // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so no callback touches
        // the views after destruction.
        for (AsyncTask task : new AsyncTask[] {playlistTask, epgTask, streamTask}) {
            if (task != null) task.cancel(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the playlist loads, channelAdapter and playlist are still null, so every key goes
        // to the default handling.
        if (playlist == null) return super.onKeyDown(keyCode, event);
        // The centre key opens the list only while it is hidden; while it is shown the key reaches
        // the ListView as a row click.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && listView.getVisibility() != View.VISIBLE) {
            showList(channelAdapter);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu rows match the cases of menuAction, from 0 to 6.
            showList(new MenuToolsAdapter(isFavourite(current), false));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
            // The remote's last-channel key shows the history.
            showList(new HistoryAdapter(history));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showList(ListAdapter adapter) {
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        // Focus moves to the list so the D-pad scrolls its rows rather than acting on the video.
        listView.requestFocus();
    }

    /** Parses the list text, merges the stored favourites and shows the current group. */
    private void showPlaylist(String text) {
        // parseJsonArray gives null for empty or broken text, so on first use the favourites start
        // as an empty array.
        favourites = HttpClient.parseJsonArray(Prefs.get("favourites"));
        if (favourites == null) favourites = new JSONArray();
        // mergeFavourites appends the favourites after the channels, with a Favourites group of
        // their own in the group array at index 0.
        playlist = ChannelStore.mergeFavourites(HttpClient.parseChannelPlaylist(new ByteArrayInputStream(text.getBytes())), favourites);
        // Fewer than two entries means no channel follows the group array, for example when
        // nothing parsed and the result is empty; the app then moves to the no-list screen.
        if (playlist.length() < 2) {
            Intent intent = new Intent(this, NoListActivity.class);
            intent.putExtra("nolist", true);
            startActivity(intent);
            finish();
            return;
        }
        // A missing or non-numeric currentGroup reads as 0, and epg is still null on the first
        // call.
        channelAdapter = new ChannelAdapter(this, playlist, playlist.optJSONArray(0), iconListSmall, iconListSmallHi, epg,
                number(Prefs.get("currentGroup")), archiveList, favourites, new JSONObject());
        showList(channelAdapter);
    }

    /**
     * Turns "" or any non-numeric text into 0, so a preference that was never stored counts as 0.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Compares references, not contents, so only an element of the current playlist is found. Any
     * other object, such as a channel kept from before showPlaylist parsed the list again, falls
     * back to index 1. The search starts at 1 because index 0 holds the groups.
     */
    private int indexOf(JSONObject channel) {
        for (int i = 1; i < playlist.length(); i++) {
            if (playlist.opt(i) == channel) return i;
        }
        return 1;
    }

    /** Same match as ChannelAdapter's favourite marker: a favourite position, or chUrl and chNr. */
    private int favouriteIndex(JSONObject channel) {
        // Returns the first favourite whose chUrl and chNr both equal the channel's as strings, or
        // -1; absent fields read as "" on both sides.
        for (int i = 0; i < favourites.length(); i++) {
            JSONObject favourite = favourites.optJSONObject(i);
            if (favourite.optString("chUrl").equals(channel.optString("chUrl")) && favourite.optString("chNr").equals(channel.optString("chNr"))) {
                return i;
            }
        }
        return -1;
    }

    private boolean isFavourite(JSONObject channel) {
        // favPos is only set on the favourite copies that mergeFavourites adds, so a channel
        // played from the Favourites group counts without the scan.
        return channel != null && (!channel.optString("favPos").isEmpty() || favouriteIndex(channel) >= 0);
    }

    private void play(JSONObject channel) {
        // A null channel, such as a history id or stored index that is past the end of the list,
        // is ignored.
        if (channel == null) return;
        listView.setVisibility(View.GONE);
        current = channel;
        int index = indexOf(channel);
        // The index is stored so the next start of the screen plays the same channel.
        Prefs.put("currentChannel", String.valueOf(index));
        // Keyed by playlist index, so a channel played again keeps its first place in the
        // LinkedHashMap and only its name is rewritten.
        history.put(index, channel.optString("chName"));
        // Without the cancel, a slower earlier resolution could start its stream after the newer
        // channel.
        if (streamTask != null) streamTask.cancel(true);
        streamTask = new StreamTask().execute(channel.optString("chUrl"));
    }

    private void showGroup(int group) {
        Prefs.put("currentGroup", String.valueOf(group));
        channelAdapter.updateChannels(playlist, playlist.optJSONArray(0), group, favourites);
        showList(channelAdapter);
    }

    private void menuAction(int position) {
        switch (position) {
            case 0: {
                // The info toast shows the name of the current channel and its title in epg1;
                // either part is empty when there is no EPG or no current channel.
                JSONObject titles = epg == null ? null : epg.optJSONObject("epg1");
                String title = titles == null || current == null ? "" : titles.optString(current.optString("chNr"));
                Toast.makeText(this, (current == null ? "" : current.optString("chName")) + "\n" + title, Toast.LENGTH_LONG).show();
                listView.setVisibility(View.GONE);
                break;
            }
            case 1: {
                if (current == null) break;
                // Toggles membership: a match is removed, otherwise a copy of the channel is
                // added.
                int favourite = favouriteIndex(current);
                if (favourite >= 0) {
                    favourites.remove(favourite);
                } else {
                    try {
                        // The copy is made through JSON text so the stored favourite shares no
                        // object with the playlist, and favPos is dropped so no merged position is
                        // saved with it.
                        JSONObject copy = new JSONObject(current.toString());
                        copy.remove("favPos");
                        favourites.put(copy);
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                Prefs.put("favourites", favourites.toString());
                // The stored list text is parsed again so the Favourites group reflects the
                // change; this also builds a new channel adapter and shows the list.
                showPlaylist(Prefs.get("chData"));
                break;
            }
            case 2: {
                JSONArray codes = new JSONArray();
                // Collects the chNr of every non-null row the adapter holds now, which are the
                // codes the guide is fetched for.
                for (int i = 0; i < channelAdapter.getCount(); i++) {
                    if (channelAdapter.getItem(i) != null) codes.put(channelAdapter.getItem(i).optString("chNr"));
                }
                epgTask = new EpgTask().execute(codes);
                break;
            }
            case 3: {
                sortChannels();
                break;
            }
            case 4: {
                showGroup(0);
                break;
            }
            case 5: {
                JSONArray groups = playlist.optJSONArray(0);
                // playlist.length() - 1 counts every entry after the group array, favourites
                // included, and GroupAdapter uses it to size the last group. For example, groups
                // at positions 0, 3 and 7 with a count of 10 give sizes 3, 4 and 3.
                showList(new GroupAdapter(this, groups == null ? new JSONArray() : groups, playlist.length() - 1));
                break;
            }
            case 6: {
                if (current == null) break;
                try {
                    // The raw channel URL is handed to any app that handles ACTION_VIEW; the toast
                    // covers the case where none is installed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(current.optString("chUrl"))));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No external player", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Orders the shown group as the Sort entry's label says (chSortType 0 A-Z, 1 Z-A, 2 as
     * received) and steps chSortType to the next one.
     */
    private void sortChannels() {
        // The % 3 keeps a stored value in the range 0 to 2, and an unparseable value reads as 0.
        // The next type is stored at once, so after an A-Z sort the value is 1 and the menu then
        // offers Z-A; after 2 it wraps to 0.
        int sortType = number(Prefs.get("chSortType")) % 3;
        Prefs.put("chSortType", String.valueOf((sortType + 1) % 3));
        // Resetting to the stored group first means each sort starts from the received order, so
        // type 2 simply leaves that order.
        JSONArray shown = channelAdapter.updateChannels(playlist, playlist.optJSONArray(0), number(Prefs.get("currentGroup")), favourites);
        List<JSONObject> channels = new ArrayList<>();
        for (int i = 0; i < shown.length(); i++) {
            if (shown.optJSONObject(i) != null) channels.add(shown.optJSONObject(i));
        }
        if (sortType < 2) {
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return a.optString("chName").compareToIgnoreCase(b.optString("chName"));
                }
            });
            // Z-A is the case-insensitive A-Z order reversed.
            if (sortType == 1) Collections.reverse(channels);
        }
        // Index 0 is never shown; without group positions the adapter takes all that follows.
        JSONArray sorted = new JSONArray().put(playlist.opt(0));
        for (JSONObject channel : channels) sorted.put(channel);
        // The sorted array replaces the adapter's rows with no group array; the playlist itself
        // and the stored group are left unchanged.
        channelAdapter.updateChannels(sorted, null, 1, favourites);
        showList(channelAdapter);
    }

    private class PlaylistTask extends AsyncTask<Boolean, Integer, String> {
        @Override
        protected String doInBackground(Boolean... update) {
            String text = "";
            // A download happens when the caller forces it, when a chListUpdate key is present
            // with any value, or when no list is stored yet.
            if (update[0] || Prefs.contains("chListUpdate") || !Prefs.contains("chData")) {
                JSONObject params = new JSONObject();
                try {
                    // The user and secret are read from preferences, "" when absent.
                    params.put("user", Prefs.get("myUzer"));
                    params.put("secret", Prefs.get("secret"));
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                InputStream stream = HttpClient.postFormForStream("https://api.service.example/scripts/get_playlist.php", params);
                try {
                    // A null stream, meaning the request failed, leaves text empty so the stored
                    // copy is used.
                    if (stream != null) text = Okio.buffer(Okio.source(stream)).readUtf8();
                } catch (IOException e) {
                    ErrorLogger.logError(e);
                }
                // Only a non-empty reply replaces the cache and clears the update flag, so after a
                // failed download the flag stays and the next start tries again.
                if (!text.isEmpty()) {
                    Prefs.put("chData", text);
                    Prefs.remove("chListUpdate");
                }
            }
            // Without a reply or a stored copy this returns "", which parses to nothing and leads
            // to the no-list screen.
            return text.isEmpty() ? Prefs.get("chData") : text;
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            showPlaylist(text);
            // The stored current channel plays, the first one when none is stored.
            int channel = number(Prefs.get("currentChannel"));
            // The length check matters because showPlaylist may already have finished the
            // activity. A stored index past the end gives null, which play ignores.
            if (playlist.length() > 1) play(playlist.optJSONObject(channel > 0 ? channel : 1));
        }
    }

    private class EpgTask extends AsyncTask<JSONArray, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONArray... codes) {
            JSONObject params = new JSONObject();
            try {
                // Only the codes are sent; the HttpClient tests show that postFormGzipped sends an
                // epgCodes array on its own as a gzipped body.
                params.put("epgCodes", codes[0]);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
            return HttpClient.parseJsonObject(HttpClient.postFormGzipped("https://api.service.example/scripts/get_epg.php", params));
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // A failed or unparseable reply yields null, and the previous guide data stays in
            // place.
            if (result == null) return;
            epg = result;
            channelAdapter.setEpg(epg);
            showList(channelAdapter);
        }
    }

    private class StreamTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... url) {
            // The host is chosen by substring match on the URL; YouTube and VK links are resolved
            // to an HLS address, while other URLs play as given.
            if (url[0].contains("youtube.com") || url[0].contains("youtu.be")) {
                return VideoUrlExtractor.extractYoutubeHls(url[0], "");
            } else if (url[0].contains("vk.com") || url[0].contains("vkontakte.com")) {
                return VideoUrlExtractor.extractVkHls(url[0]);
            }
            return url[0];
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}
