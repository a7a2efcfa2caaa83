/*
 * Checks ChannelStore.mergeFavourites, which appends the favourites after the channels and adds a
 * new "Favourites" group whose pos is the number of channels. Each appended favourite gets pos,
 * its playlist index, and favPos, which counts from 1.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelStoreTest {

    private static final String FAVOURITES = "[{\"chName\":\"F1\"},{\"chName\":\"F2\"}]";

    @Test
    public void favouritesGoAfterTheLastChannelWithAGroupOfTheirOwn() throws Exception {
        JSONArray merged = ChannelStore.mergeFavourites(new JSONArray("[[{\"name\":\"Channels\",\"pos\":0}],{},{}]"), new JSONArray(FAVOURITES));
        assertEquals("{\"name\":\"Favourites\",\"pos\":2,\"new\":true}", merged.getJSONArray(0).get(1).toString());
        // F2 is the second favourite after two channels, so it lands at index 4 with pos 4 and
        // favPos 2.
        assertEquals("{\"chName\":\"F2\",\"pos\":4,\"favPos\":2}", merged.get(4).toString());

        // A list without a leading group array gets one inserted, starting with a "Channels" group
        // at 0, which shifts the first channel to index 1.
        JSONArray noGroups = ChannelStore.mergeFavourites(new JSONArray("[{\"chName\":\"A\"},{}]"), new JSONArray(FAVOURITES));
        assertEquals("[{\"name\":\"Channels\",\"pos\":0},{\"name\":\"Favourites\",\"pos\":2,\"new\":true}]", noGroups.get(0).toString());
        assertEquals("{\"chName\":\"A\"}", noGroups.get(1).toString());
        assertEquals("{\"chName\":\"F2\",\"pos\":4,\"favPos\":2}", noGroups.get(4).toString());

        JSONArray plain = new JSONArray("[{}]");
        // With no favourites, the same array instance comes back unchanged.
        assertSame(plain, ChannelStore.mergeFavourites(plain, new JSONArray()));
    }
}
