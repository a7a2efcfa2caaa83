/*
 * Runs under Robolectric, building rows of GroupAdapter, ChannelAdapter and MenuToolsAdapter and
 * checking their text and visibility. The channels helper puts the given rows after an empty group
 * array at index 0, selects group 0 and passes no icon lists, so row n shows channel n + 1.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import iptv.app.R;

import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View row(BaseAdapter adapter, int position) {
        return adapter.getView(position, null, new FrameLayout(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ChannelAdapter channels(String channels, JSONObject epg, String arcRules, String favourites, String timers) throws Exception {
        return new ChannelAdapter(activity, new JSONArray("[[]," + channels + "]"), null, "", "", epg, 0,
                new JSONArray(arcRules), new JSONArray(favourites), new JSONObject(timers));
    }

    /**
     * Each group's size runs to the next group's position, and the last one runs to the count: 3 -
     * 0 = 3, 7 - 3 = 4 and 10 - 7 = 3.
     */
    @Test
    public void groupSizeRunsToTheNextGroupOrTheLastChannel() throws Exception {
        GroupAdapter groups = new GroupAdapter(activity, new JSONArray("[{\"name\":\"Channels\",\"pos\":0},"
                + "{\"name\":\"News\",\"pos\":3},{\"name\":\"Favourites\",\"pos\":7}]"), 10);
        assertEquals("3 Channels", text(row(groups, 0), R.id.eachGroupSize));
        assertEquals("4 Channels", text(row(groups, 1), R.id.eachGroupSize));
        assertEquals("3 Channels", text(row(groups, 2), R.id.eachGroupSize));
    }

    @Test
    public void epgShowsMinutesLeftAndProgress() throws Exception {
        // The current show began 2400 s ago and the next one starts in 1200 s, so 20 minutes are
        // left and 2400 of 3600 s have passed, about 66.7, which is expected as 67.
        long now = System.currentTimeMillis() / 1000;
        JSONObject epg = new JSONObject().put("epg1", new JSONObject().put("1", "News").put("ext", "x").put("2", "Film"))
                .put("start1", new JSONObject().put("1", now - 2400)).put("start2", new JSONObject().put("1", now + 1200));
        ChannelAdapter adapter = channels("{\"chNr\":\"1\"},{\"chNr\":\"ext\"},{\"chNr\":\"avi\",\"chUrl\":\"http://y/watch?v=abc\"},{\"chNr\":\"2\"}",
                epg, "[]", "[]", "{}");
        View news = row(adapter, 0);
        assertEquals("News", text(news, R.id.eachMenuEPG));
        assertEquals("+20", text(news, R.id.eachMenuLeft));
        assertEquals(67, ((ProgressBar) news.findViewById(R.id.eachMenuProgress)).getProgress());
        // The "ext" channel has a title in epg1 but is expected to show none.
        assertEquals("", text(row(adapter, 1), R.id.eachMenuEPG));
        View video = row(adapter, 2);
        // A URL with a v parameter shows that parameter, "abc", in place of a title and hides the
        // progress bar.
        assertEquals("abc", text(video, R.id.eachMenuEPG));
        assertEquals(View.GONE, video.findViewById(R.id.eachMenuProgress).getVisibility());
        View noTimes = row(adapter, 3);
        // A channel with a title but no start times still shows the title, with the bar hidden.
        assertEquals("Film", text(noTimes, R.id.eachMenuEPG));
        assertEquals(View.GONE, noTimes.findViewById(R.id.eachMenuProgress).getVisibility());
    }

    @Test
    public void favouriteArchiveAndTimerMarkers() throws Exception {
        ChannelAdapter adapter = channels("{\"chNr\":\"1\",\"chUrl\":\"http://a/1\",\"origPos\":\"7\"},"
                        + "{\"chNr\":\"2\",\"chUrl\":\"http://a/2\",\"chArc\":\"1\",\"pos\":\"3\"},{\"chNr\":\"3\",\"chUrl\":\"http://b/3\"}",
                null, "[{\"check\":[\"a/\"],\"channels\":[\"1\",\"3\"]}]", "[{\"chNr\":\"1\",\"chUrl\":\"http://a/1\"}]", "{\"t\":\"7\"}");
        // Each expected value indexes into visible, so 0 means VISIBLE and 1 means GONE, for the
        // favourite, archive and timer markers in that order.
        int[] visible = {View.VISIBLE, View.GONE};
        // Only the first row, which matches the favourite on chUrl and chNr, has an origPos of 7
        // and fits the "a/" archive rule, shows every marker. The row with chArc set shows only
        // the archive marker. The third row is listed in the rule's channels, but its URL lacks
        // "a/", so it shows no marker.
        int[][] expected = {{0, 0, 0}, {1, 0, 1}, {1, 1, 1}};
        for (int i = 0; i < 3; i++) {
            View row = row(adapter, i);
            assertEquals(visible[expected[i][0]], row.findViewById(R.id.eachFavItem).getVisibility());
            assertEquals(visible[expected[i][1]], row.findViewById(R.id.eachArcItem).getVisibility());
            assertEquals(visible[expected[i][2]], row.findViewById(R.id.eachTimerItem).getVisibility());
        }
    }

    @Test
    public void menuSortLabelFollowsTheStoredSortType() {
        MenuToolsAdapter menu = new MenuToolsAdapter(false, false);
        assertEquals("Add Favourite", menu.getItem(1));
        assertEquals("Remove Favourite", new MenuToolsAdapter(false, true).getItem(1));
        assertEquals("Sort", text(row(menu, 3), R.id.menuToolsItem));
        // A non-numeric sort type gives the same label as 0.
        String[][] labels = {{"0", "Sort A-Z"}, {"1", "Sort Z-A"}, {"2", "Unsort"}, {"x", "Sort A-Z"}};
        for (String[] label : labels) {
            Prefs.put("chSortType", label[0]);
            assertEquals(label[1], text(row(menu, 3), R.id.menuToolsItem));
        }
    }
}
