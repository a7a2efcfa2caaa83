/*
 * Tests VideoUrlExtractor's splitting of a dash-separated id into numbered parts and its reading
 * of an HLS address and title from a VK-style player page served by the mock server. When a page
 * has no player data, or the YouTube host can't be reached, fixed placeholder addresses are
 * expected instead.
 */
package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import ixnolix.app.WithServer;

public class VideoUrlExtractorTest extends WithServer {

    @Test
    public void idPartsByPositionMissingGivesZero() {
        // For "12-34-56" the parts are 12, 34 and 56; a fourth part that isn't there gives 0
        // rather than null or an exception.
        assertEquals(Integer.valueOf(12), VideoUrlExtractor.parseFirstPart("12-34-56"));
        assertEquals(Integer.valueOf(34), VideoUrlExtractor.parseSecondPart("12-34-56"));
        assertEquals(Integer.valueOf(56), VideoUrlExtractor.parseThirdPart("12-34-56"));
        assertEquals(Integer.valueOf(0), VideoUrlExtractor.parseFourthPart("12-34-56"));
    }

    @Test
    public void vkPlayerScriptGivesStreamAndTitle() {
        // Stream and title sit in the JSON object inside a script tag, under player.params[0]; the
        // expected title joins md_title and md_author with " / ".
        replies.put("/video1", "<html><script>var v = {\"player\":{\"params\":[{\"hls\":\"http://cdn.example/v.m3u8\","
                + "\"md_title\":\"Song\",\"md_author\":\"Band\"}]}};</script></html>");
        replies.put("/plain", "<html><p>no player</p></html>");
        String page = server.url("/video1").toString();
        assertEquals("http://cdn.example/v.m3u8", VideoUrlExtractor.extractVkHls(page));
        assertArrayEquals(new String[] {"Song / Band", "http://cdn.example/v.m3u8"}, VideoUrlExtractor.extractVkTitleAndUrl(page));
        String plain = server.url("/plain").toString();
        // Without player data the stream call falls back to the placeholder address, while the
        // title call returns two empty strings.
        assertEquals("http://localhost/vk-fail.m3u8", VideoUrlExtractor.extractVkHls(plain));
        assertArrayEquals(new String[] {"", ""}, VideoUrlExtractor.extractVkTitleAndUrl(plain));
    }

    @Test
    public void youtubeFailureGivesThePlaceholder() throws Exception {
        // The page host is out of reach: its requests go to a closed port on this machine.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            // A short youtu.be link with no quality and a watch link asking for 720 must both
            // yield the same placeholder once the request fails.
            assertEquals("http://localhost/yt-fail.m3u8", VideoUrlExtractor.extractYoutubeHls("https://youtu.be/abc", ""));
            assertEquals("http://localhost/yt-fail.m3u8", VideoUrlExtractor.extractYoutubeHlsForQuality("https://www.youtube.com/watch?v=abc", "720"));
        } finally {
            // The proxy properties apply to the whole JVM, so they are cleared even when an
            // assertion fails, keeping later tests away from the closed port.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
