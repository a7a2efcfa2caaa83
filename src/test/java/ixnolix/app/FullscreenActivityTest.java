/*
 * Exercises FullscreenActivity, the player screen with channel, menu, group and history lists, all
 * driven by D-pad key events and list clicks. The JSON from list() holds a group array followed by
 * three channels. The screen fetches it from get_playlist when started with plistUpdate true, or
 * reads the stored chData otherwise. Each action's effect is checked through stored preferences
 * such as currentChannel, favourites, chSortType and currentGroup, and through the VideoView
 * shadow for what is playing.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import app.adapter.ChannelAdapter;
import app.adapter.GroupAdapter;
import app.adapter.HistoryAdapter;

import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import iptv.app.R;

import util.Prefs;

public class FullscreenActivityTest extends WithServer {

    /**
     * Alpha, channel 2, is both in the list and stored as a favourite, so the merge of the two can
     * be checked.
     */
    private static final String FAVOURITE = "{\"chName\":\"Alpha\",\"chNr\":\"2\",\"chUrl\":\"http://s/2\"}";

    private String list(String thirdUrl) {
        // The first element of channels is the group list: Channels from position 0 and News from
        // position 2, so News holds only the third channel; the archive entry covers channel 2.
        return "{\"channels\":[[{\"name\":\"Channels\",\"pos\":0},{\"name\":\"News\",\"pos\":2}],"
                + "{\"chName\":\"Beta\",\"chNr\":\"1\",\"chUrl\":\"http://s/1\"}," + FAVOURITE + ","
                + "{\"chName\":\"Gamma\",\"chNr\":\"3\",\"chUrl\":\"" + thirdUrl + "\"}],"
                + "\"iconsSmall\":[\"1\"],\"archive\":[{\"check\":[\"s/2\"],\"channels\":[\"2\"]}]}";
    }

    private FullscreenActivity open(boolean update) {
        return start(FullscreenActivity.class, new Intent().putExtra("plistUpdate", update));
    }

    private static ListView list(FullscreenActivity screen) {
        return screen.findViewById(R.id.channelList);
    }

    private static void key(FullscreenActivity screen, int keyCode) {
        // onKeyDown is called directly rather than through dispatch, so only the activity's own
        // key handling runs.
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void click(FullscreenActivity screen, int position) {
        // Clicks by position with no row view; idling afterwards lets work the click posts to the
        // main thread finish before the assertions.
        list(screen).performItemClick(null, position, list(screen).getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView rowText(ListView list, int position, int id) {
        // A fresh row is built from the adapter to read one text view, whatever the ListView has
        // laid out.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void fetchedListIsStoredAndShownWithTheFavouriteMerged() throws Exception {
        Prefs.put("myUzer", "u1");
        Prefs.put("favourites", "[" + FAVOURITE + "]");
        replies.put("get_playlist", list("http://s/3"));
        // Opening with plistUpdate true fetches the list for the stored user and stores the reply
        // unchanged as chData.
        ListView channels = list(open(true));
        assertEquals("u1", request("get_playlist").getRequestUrl().queryParameter("user"));
        assertEquals(list("http://s/3"), Prefs.get("chData"));
        assertEquals("[\"1\"]", FullscreenActivity.iconListSmall);
        ChannelAdapter adapter = (ChannelAdapter) channels.getAdapter();
        assertEquals(3, adapter.getCount());
        // Alpha, the second channel, shows both the favourite mark and the archive mark from the
        // archive entry.
        View alpha = adapter.getView(1, null, channels);
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.eachFavItem).getVisibility());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.eachArcItem).getVisibility());
    }

    @Test
    public void cachedListIsUsedWithoutAFetch() throws Exception {
        Prefs.put("chData", list("http://s/3"));
        assertEquals(3, list(open(false)).getAdapter().getCount());
        // Without plistUpdate the stored chData is used and get_playlist is never requested.
        assertNull(request("get_playlist"));
    }

    @Test
    public void listWithoutChannelsOpensTheNoListScreen() {
        // A reply without a channels array finishes this screen and opens the no-list screen with
        // nolist set.
        replies.put("get_playlist", "[]");
        FullscreenActivity screen = open(true);
        assertTrue(assertStarted(screen, NoListActivity.class).getBooleanExtra("nolist", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickedVkChannelPlaysItsResolvedStream() {
        replies.put("/vk.com/video1", "<script>var v = {\"player\":{\"params\":[{\"hls\":\"http://cdn.example/v.m3u8\"}]}};</script>");
        Prefs.put("chData", list(server.url("/vk.com/video1").toString()));
        FullscreenActivity screen = open(false);
        // On opening, the first channel, Beta, starts playing.
        assertEquals("http://s/1", shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoURIString());
        // Centre shows the channel list; clicking a row hides it again and plays that channel.
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, list(screen).getVisibility());
        // Row 2 is Gamma, whose URL points at a VK-style page on the mock server; what plays is
        // the HLS stream read from that page, and currentChannel becomes its chNr, 3.
        click(screen, 2);
        assertEquals(View.GONE, list(screen).getVisibility());
        assertEquals("http://cdn.example/v.m3u8", shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals("3", Prefs.get("currentChannel"));
    }

    @Test
    public void menuEntriesAct() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The guide reply gives channel 1 the title Morning, with start1 ten minutes ago and
        // start2 ten minutes ahead.
        replies.put("get_epg", "{\"epg1\":{\"1\":\"Morning\"},\"start1\":{\"1\":\"" + (now - 600) + "\"},\"start2\":{\"1\":\"" + (now + 600) + "\"}}");
        Prefs.put("chData", list("http://s/3"));
        FullscreenActivity screen = open(false);
        key(screen, KeyEvent.KEYCODE_MENU);
        // Menu entry 2 requests the guide with the channel numbers as a gzip JSON array, and the
        // reply's title appears in the first row.
        click(screen, 2);
        assertEquals("[\"1\",\"2\",\"3\"]", new String(new GZIPInputStream(request("get_epg").getBody().inputStream()).readAllBytes()));
        assertEquals("Morning", rowText(list(screen), 0, R.id.eachMenuEPG).getText().toString());
        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 0 shows the current channel's name and programme title in a toast.
        click(screen, 0);
        assertEquals("Beta\nMorning", ShadowToast.getTextOfLatestToast());

        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 1 adds the current channel, Beta, to favourites; once Beta is a favourite the same
        // entry reads Remove Favourite and empties the list again.
        click(screen, 1);
        assertTrue(Prefs.get("favourites").contains("\"chNr\":\"1\""));
        key(screen, KeyEvent.KEYCODE_MENU);
        assertEquals("Remove Favourite", list(screen).getAdapter().getItem(1));
        click(screen, 1);
        assertEquals("[]", Prefs.get("favourites"));

        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 3 changes the sort: the first press stores chSortType 1 with Alpha first, and the
        // second puts Gamma first.
        click(screen, 3);
        assertEquals("1", Prefs.get("chSortType"));
        assertEquals("Alpha", ((ChannelAdapter) list(screen).getAdapter()).getItem(0).optString("chName"));
        key(screen, KeyEvent.KEYCODE_MENU);
        click(screen, 3);
        assertEquals("Gamma", ((ChannelAdapter) list(screen).getAdapter()).getItem(0).optString("chName"));

        Prefs.put("currentGroup", "2");
        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 4 resets the group to 0, so all three channels show again.
        click(screen, 4);
        assertEquals("0", Prefs.get("currentGroup"));
        assertEquals(3, list(screen).getAdapter().getCount());

        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 6 hands the current channel's URL to another player through an ACTION_VIEW intent.
        click(screen, 6);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("http://s/1", player.getDataString());
    }

    @Test
    public void pickedGroupNarrowsTheList() {
        Prefs.put("favourites", "[" + FAVOURITE + "]");
        Prefs.put("chData", list("http://s/3"));
        FullscreenActivity screen = open(false);
        key(screen, KeyEvent.KEYCODE_MENU);
        // Entry 5 swaps in the group list; picking row 1 stores that group's pos, 2, as
        // currentGroup and leaves only Gamma.
        click(screen, 5);
        assertTrue(list(screen).getAdapter() instanceof GroupAdapter);
        click(screen, 1);
        assertEquals("2", Prefs.get("currentGroup"));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("Gamma", rowText(list(screen), 0, R.id.eachMenuName).getText().toString());
        key(screen, KeyEvent.KEYCODE_MENU);
        click(screen, 5);
        // The row after the two groups lists the stored favourite, Alpha, numbered 1 there instead
        // of by its chNr 2.
        click(screen, 2);
        assertEquals("1", rowText(list(screen), 0, R.id.eachMenuNo).getText().toString());
        assertEquals("Alpha", rowText(list(screen), 0, R.id.eachMenuName).getText().toString());
    }

    @Test
    public void historyReplaysAChannel() {
        Prefs.put("chData", list("http://s/3"));
        FullscreenActivity screen = open(false);
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        click(screen, 2);
        // After moving from Beta to Gamma, the last-channel key opens the history with Beta first;
        // picking it plays Beta again and restores currentChannel 1.
        key(screen, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertTrue(list(screen).getAdapter() instanceof HistoryAdapter);
        assertEquals("Beta", rowText(list(screen), 0, R.id.historyItem).getText().toString());
        click(screen, 0);
        assertEquals("1", Prefs.get("currentChannel"));
        assertEquals("http://s/1", shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoURIString());
    }
}
