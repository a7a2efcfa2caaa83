/*
 * Exercises the form posts and parsers of HttpClient against the mock server from WithServer,
 * whose replies map gives the text answered for a path and whose request(path) returns the
 * recorded request. Form posts must carry the fields in the query and two client headers. Gzipped
 * posts must switch between an EPG body and a plain form. Playlist parsing must accept a bare
 * array or an object and fill the static icon lists of FullscreenActivity, and the JSON helpers
 * must cope with good, empty and broken text.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ixnolix.app.FullscreenActivity;
import ixnolix.app.WithServer;

public class HttpClientTest extends WithServer {

    private static JSONArray parse(String json) {
        return HttpClient.parseChannelPlaylist(new ByteArrayInputStream(json.getBytes()));
    }

    @Test
    public void formsSendEachFieldAsAQueryPairWithTheClientHeaders() throws Exception {
        replies.put("form", "done");
        JSONObject fields = new JSONObject().put("user", "u1").put("build", 304);
        assertEquals("done", HttpClient.postForm("https://api.service.example/form", fields));
        assertEquals("done", new String(HttpClient.postFormForStream("https://api.service.example/form2", fields).readAllBytes()));
        for (String path : new String[] {"/form?", "/form2?"}) {
            RecordedRequest sent = request(path);
            // The fields are sent in the order they were put, with numbers written as text.
            assertEquals(path + "user=u1&build=304", sent.getPath());
            assertEquals(System.getProperty("http.agent"), sent.getHeader("User-Agent"));
            // Both requests must carry the system http.agent as User-Agent and the fixed
            // User-Client value.
            assertEquals("OkHttpClient", sent.getHeader("User-Client"));
        }
    }

    @Test
    public void gzippedPostSendsEpgCodesAloneOrAFormWithRepeatedArrays() throws Exception {
        replies.put("epg", "ok");
        assertEquals("ok", HttpClient.postFormGzipped("https://api.service.example/epg", new JSONObject("{\"epgCodes\":[\"a\",\"b\"],\"x\":\"1\"}")));
        RecordedRequest epg = request("/epg");
        assertEquals("gzip", epg.getHeader("Content-Encoding"));
        // When epgCodes is present, the body is that array alone, gzipped, and the other field x
        // is not sent.
        assertEquals("[\"a\",\"b\"]", new String(new GZIPInputStream(epg.getBody().inputStream()).readAllBytes()));

        assertEquals("ok", HttpClient.postFormGzipped("https://api.service.example/epg-form", new JSONObject("{\"id\":[1,2],\"n\":\"v\"}")));
        RecordedRequest form = request("/epg-form");
        assertNull(form.getHeader("Content-Encoding"));
        // Without epgCodes, the fields go as a plain form body in which an array repeats its key
        // for each element.
        assertEquals("id=1&id=2&n=v", form.getBody().readUtf8());

        assertEquals("", HttpClient.postFormGzipped("https://api.service.example/none", new JSONObject()));
        // Empty fields give "" without a request, so the server has seen only the two posts above.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void playlistAsBareArrayWithGroups() throws Exception {
        JSONArray channels = parse("[[{\"name\":\"Channels\",\"pos\":0},{\"name\":\"News\",\"pos\":2}],"
                + "{\"chName\":\"A\",\"chNr\":1,\"logo\":null},{\"chName\":\"B\"}]");
        assertEquals(3, channels.length());
        assertEquals(2, channels.getJSONArray(0).getJSONObject(1).get("pos"));
        // A numeric chNr comes back as the string "1", and on the next line a null logo comes back
        // as "".
        assertEquals("1", channels.getJSONObject(1).get("chNr"));
        assertEquals("", channels.getJSONObject(1).get("logo"));
    }

    @Test
    public void playlistAsObjectFillsIconsAndArchive() throws Exception {
        JSONArray channels = parse("{\"channels\":[{\"chName\":\"A\"}],\"icons\":[\"1\",2],\"iconsSmall\":[\"3\"],"
                + "\"iconsHi\":[],\"iconsSmallHi\":[\"4\"],\"archive\":[{\"5\":[\"a\",\"b\"]}],\"other\":{\"x\":[1]}}");
        assertEquals("A", channels.getJSONObject(0).get("chName"));
        // In the object form the channels array is returned, and each icon array is stored as JSON
        // text with its numbers turned into strings, so 2 becomes "2".
        assertEquals("[\"1\",\"2\"]", FullscreenActivity.iconList);
        assertEquals("[\"3\"]", FullscreenActivity.iconListSmall);
        assertEquals("[]", FullscreenActivity.iconListHi);
        assertEquals("[\"4\"]", FullscreenActivity.iconListSmallHi);
        assertEquals("[{\"5\":[\"a\",\"b\"]}]", FullscreenActivity.archiveList.toString());

        assertEquals(0, parse("{\"iconsSmall\":[\"9\"],\"channels\":[{\"chName\":\"A\"},").length());
        // A truncated object yields no channels, yet the icon array read before the break has
        // still been stored.
        assertEquals("[\"9\"]", FullscreenActivity.iconListSmall);
        // A list holding only a group array gives no channels, and a null stream also gives an
        // empty array.
        assertEquals(0, parse("[[{\"name\":null}]]").length());
        assertEquals(0, HttpClient.parseChannelPlaylist(null).length());
    }

    @Test
    public void jsonHelpersOnGoodEmptyAndBrokenText() throws IOException {
        assertEquals(1, HttpClient.parseJsonObject("{\"a\":1}").length());
        assertEquals(2, HttpClient.parseJsonArray("[1,2]").length());
        assertEquals(Arrays.asList("a", "b"), HttpClient.parseStringArray("[\"a\",\"b\"]"));
        // The object and array helpers return null for empty, broken or null text.
        for (String bad : new String[] {"", "{broken", null}) {
            assertNull(HttpClient.parseJsonObject(bad));
            assertNull(HttpClient.parseJsonArray(bad));
        }
        // parseStringArray returns an empty list rather than null for broken or empty text.
        assertEquals(Arrays.asList(), HttpClient.parseStringArray("[broken"));
        assertEquals(Arrays.asList(), HttpClient.parseStringArray(""));
    }
}
