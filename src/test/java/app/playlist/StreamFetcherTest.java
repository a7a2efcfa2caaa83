/*
 * Checks StreamFetcher's download and upload helpers against the mock web server. fetchStream with
 * type "plist" is expected to return the reply body as it came, while type "xml" takes a gzip, xz
 * or zip packed guide and returns it converted to JSON, or null when the body can't be read that
 * way. postStream must send its stream gzip-encoded, give true when answered and false when the
 * server is down. gunzipIfNeeded must pass unpacked and empty input through unchanged.
 */
package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import ixnolix.app.WithServer;
import ixnolix.app.common.App;

public class StreamFetcherTest extends WithServer {

    /**
     * Two programme elements on one channel, so the expected JSON shows repeated elements turned
     * into an array, with attributes and child text as fields side by side.
     */
    private static final String GUIDE = "<tv><programme channel=\"c1\"><title>News</title></programme>"
            + "<programme channel=\"c1\"><title>Film</title></programme></tv>";

    private static String text(InputStream in) throws IOException {
        // Decodes with the platform default charset; every text in these tests is plain ASCII, so
        // the choice of charset does not change the comparisons.
        return new String(in.readAllBytes());
    }

    private static Buffer packed(String suffix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The packer is chosen by suffix, and anything other than .gz or .xz gets zip; a zip must
        // have one named entry opened before data is written, which the next line does.
        OutputStream out = suffix.equals(".gz") ? new GZIPOutputStream(bytes)
                : suffix.equals(".xz") ? new XZOutputStream(bytes, new LZMA2Options()) : new ZipOutputStream(bytes);
        if (out instanceof ZipOutputStream) ((ZipOutputStream) out).putNextEntry(new ZipEntry("guide.xml"));
        out.write(GUIDE.getBytes());
        // Closing finishes the compressed format, writing the gzip trailer, xz footer or zip
        // directory, so the bytes copied next form a complete file.
        out.close();
        return new Buffer().write(bytes.toByteArray());
    }

    @Test
    public void fetchGivesPlaylistsRawAndGuidesAsJson() throws IOException {
        replies.put("list.m3u", "#EXTM3U\nhttp://one");
        assertEquals("#EXTM3U\nhttp://one", text(StreamFetcher.fetchStream("http://lists.example/list.m3u", "plist")));
        for (String suffix : new String[] {".gz", ".xz", ".zip"}) {
            replies.put("guide.xml" + suffix, packed(suffix));
            assertEquals("{\"tv\":{\"programme\":[{\"channel\":\"c1\",\"title\":\"News\"},{\"channel\":\"c1\",\"title\":\"Film\"}]}}",
                    text(StreamFetcher.fetchStream("http://lists.example/guide.xml" + suffix, "xml")));
        }
        // A .gz name whose body is neither packed nor valid XML must give null rather than throw.
        replies.put("bad.gz", "no guide <");
        assertNull(StreamFetcher.fetchStream("http://lists.example/bad.gz", "xml"));
    }

    @Test
    public void postSendsTheStreamGzipped() throws Exception {
        replies.put("upload", "ok");
        assertTrue(StreamFetcher.postStream("https://api.service.example/upload", new ByteArrayInputStream("data".getBytes())));
        RecordedRequest upload = request("upload");
        assertEquals("gzip", upload.getHeader("Content-Encoding"));
        assertEquals("application/octet-stream", upload.getHeader("Content-Type"));
        assertEquals("data", text(new GZIPInputStream(upload.getBody().inputStream())));
        // The answer is closed, so its connection goes back to the shared pool.
        assertEquals(1, App.httpClient.connectionPool().idleConnectionCount());
    }

    @Test
    public void unreachableHostGivesNullAndFalse() throws IOException {
        // With the server stopped, both calls are expected to fail quietly: fetchStream returns
        // null and postStream returns false.
        server.shutdown();
        assertNull(StreamFetcher.fetchStream("http://lists.example/list.m3u", "plist"));
        assertFalse(StreamFetcher.postStream("http://lists.example/upload", new ByteArrayInputStream(new byte[1])));
    }

    @Test
    public void gunzipPassesPlainAndEmptyStreamsThrough() throws IOException {
        assertEquals("plain", text(StreamFetcher.gunzipIfNeeded(new ByteArrayInputStream("plain".getBytes()))));
        // An empty stream has no gzip header to inspect, yet it must come back empty instead of
        // raising an end-of-stream error.
        assertArrayEquals(new byte[0], StreamFetcher.gunzipIfNeeded(new ByteArrayInputStream(new byte[0])).readAllBytes());
    }
}
