/*
 * Drives AccessActivity, which asks the service for the device configuration and chooses the next
 * screen. By default it runs as a D-pad device. The configuration reply lists playlist and guide
 * addresses: each is expected to be fetched, joined into one gzip upload, and then the channel
 * screen opens with plistUpdate set. Other cases cover a touch device going straight to the list
 * page, default users sent to billing or to the trial-end screen, no reply leading to the no-list
 * screen, and stored preferences deciding whether a refresh happens at all.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import util.Prefs;

@Config(qualifiers = "dpad")
public class AccessActivityTest extends WithServer {

    /**
     * extUrl and epgUrl are JSON arrays stored as strings inside the JSON, hence the escaped
     * quotes; the guide address appears in both.
     */
    private static String config(String user) {
        return "{\"user\":\"" + user + "\",\"serial\":\"s1\",\"private\":\"0\",\"macLock\":\"0\",\"localXml\":\"1\","
                + "\"extUrl\":\"[\\\"http://lists.example/a.m3u\\\",\\\"http://lists.example/guide.xml.gz\\\"]\","
                + "\"epgUrl\":\"[\\\"http://lists.example/guide.xml.gz\\\"]\",\"status\":\"trial\",\"newVersion\":\"0\"}";
    }

    private static Buffer gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the stream before the bytes are copied, which writes the gzip
        // trailer.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes());
        }
        return new Buffer().write(bytes.toByteArray());
    }

    @Test
    @Config(qualifiers = "nonav")
    public void touchDeviceOpensTheListPage() {
        // The nonav qualifier overrides the class-wide dpad one, so this case runs as a touch
        // device.
        assertStarted(start(AccessActivity.class, null), MyListActivity.class);
    }

    @Test
    public void refreshUploadsEveryPlaylistAndOpensTheChannels() throws Exception {
        replies.put("go_android_local", config("u1"));
        replies.put("a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://one");
        replies.put("guide.xml.gz", gzip("<tv><channel id=\"c1\"/></tv>"));
        replies.put("process_upload_blob", "ok");
        AccessActivity gate = start(AccessActivity.class, null);

        RecordedRequest config = request("go_android_local");
        // The query carries the version, the stored uuid as mac and, in this test, no_serviceid as
        // fcmToken.
        assertTrue(config.getPath().contains("ver=3.0.4"));
        assertEquals(Prefs.get("uuid"), config.getRequestUrl().queryParameter("mac"));
        assertEquals("no_serviceid", config.getRequestUrl().queryParameter("fcmToken"));
        RecordedRequest upload = request("process_upload_blob");
        assertEquals("gzip", upload.getHeader("Content-Encoding"));
        String body = new String(new GZIPInputStream(upload.getBody().inputStream()).readAllBytes());
        // The upload body is a JSON header followed by each fetched file, each preceded by a
        // #EXTPLIST line; one playlist and one guide give three sections.
        assertTrue(body, body.startsWith("{\"user\":\"u1\",\"serial\":\"s1\",\"keep\":\"0\",\"method\":\"file\",\"urls\":["));
        String[] sections = body.split("\n#EXTPLIST\n");
        assertEquals(3, sections.length);
        assertEquals("#EXTM3U\n#EXTINF:-1,One\nhttp://one", sections[1]);
        // The guide is uploaded as JSON converted from the gzip-packed XML, not as the raw file.
        assertEquals("{\"tv\":{\"channel\":{\"id\":\"c1\"}}}", sections[2]);
        assertTrue(assertStarted(gate, FullscreenActivity.class).getBooleanExtra("plistUpdate", false));
        // The refresh time is stored, so a later start can tell how old the list is.
        assertFalse(Prefs.get("plistTime").isEmpty());
    }

    @Test
    public void defaultUsersGoToBillingOrTrialEnd() {
        replies.put("go_android_local", config("default"));
        // A user value of default leads to billing, and default-apk leads to the trial-end screen.
        assertStarted(start(AccessActivity.class, null), InAppBillingActivity.class);
        replies.put("go_android_local", config("default-apk"));
        assertStarted(start(AccessActivity.class, null), TrialExpiredActivity.class);
    }

    @Test
    public void noReplyOpensTheNoListScreen() {
        // With no reply registered for the configuration request, the no-list screen opens and the
        // current channel is still set to 1.
        assertStarted(start(AccessActivity.class, null), NoListActivity.class);
        assertEquals("1", Prefs.get("currentChannel"));
    }

    @Test
    public void storedLevelAndTimeDecideTheRefresh() throws Exception {
        // Times are in seconds, the same unit the stored plistTime uses.
        long now = System.currentTimeMillis() / 1000;
        Prefs.put("firstRun", "on");
        Prefs.put("fcmToken", "t");
        Prefs.put("plistRefresh", "2");
        Prefs.put("plistTime", String.valueOf(now - 600));
        // With refresh level 2 and a list ten minutes old, no configuration request is made and
        // the channel screen opens directly.
        assertStarted(start(AccessActivity.class, null), FullscreenActivity.class);
        assertNull(request("go_android_local"));

        // At 4000 seconds, about 67 minutes old, the list is refreshed, so the threshold lies
        // between that age and ten minutes.
        Prefs.put("plistTime", String.valueOf(now - 4000));
        // Renaming the extUrl key leaves a configuration without playlist addresses, yet the
        // channel screen still opens with plistUpdate set.
        replies.put("go_android_local", config("u1").replace("\"extUrl", "\"x"));
        Intent next = assertStarted(start(AccessActivity.class, null), FullscreenActivity.class);
        assertNotNull(request("go_android_local"));
        assertTrue(next.getBooleanExtra("plistUpdate", false));
    }
}
