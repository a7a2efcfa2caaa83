package app.playlist;

import ea.n_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import ma.t_2;

import org.json.JSONObject;

import r9.b0_2;
import r9.c0_2;
import r9.d0_2;
import r9.v_2;
import r9.x_2;
import r9.y_2;
import r9.z_2;

import ixnolix.app.common.App;
import xml.VideoUrlExtractorSupport;

public class StreamFetcher {
    /**
     * Returns the raw body for any type other than "xml"; that stream stays open and the caller
     * must close it. For "xml" the body is parsed and a JSON copy is returned, or null if parsing
     * gives nothing.
     */
    public static InputStream fetchStream(String url, String playlistType) {
        InputStream inStream = null;
        z_2.a_2 cBuilder=App.httpClient.F();
        cBuilder = cBuilder.c(null);
        z_2 client = cBuilder
                .d(5000, TimeUnit.MILLISECONDS)
                .I(0, TimeUnit.MILLISECONDS)
                .b();
        d0_2 response;
        v_2 headers = new v_2.a_2()
                .d("User-Agent",System.getProperty("http.agent"))
                .e();
        try {
            response = client.a(new b0_2.a_2().f(headers)
                    .n(url)
                    .b()).f();
            inStream = response.a().a();
            if (!playlistType.equals("plist_off")) {
                if (playlistType.equals("xml")) {
                    // The decoder is picked from the URL suffix only. A failed decoder setup is
                    // logged and the undecoded stream is parsed instead.
                    if (url.endsWith(".gz") || url.endsWith(".gzip")) {
                        try {
                            inStream = gunzipIfNeeded(inStream);
                        } catch (ZipException ex) {
                            ErrorLogger.logError(ex);
                        }
                    } else if (url.endsWith(".xz")) {
                        try {
                            inStream = new t_2(inStream);
                        } catch (ZipException ex) {
                            ErrorLogger.logError(ex);
                        }
                    } else if (url.endsWith(".zip")) {
                        // Only the first archive entry is read; an archive with no entries reads
                        // as empty.
                        ZipInputStream zipStream = new ZipInputStream(inStream);
                        try {
                            zipStream.getNextEntry();
                            inStream = zipStream;
                        } catch (RuntimeException ex) {
                            ErrorLogger.logError(ex);
                        }
                    }
                    JSONObject xml = VideoUrlExtractorSupport.parseJson(inStream);
                    if (xml != null) {
                        // getBytes uses the platform default charset.
                        inStream = new ByteArrayInputStream(xml.toString().getBytes());
                    } else {
                        inStream = null;
                    }
                    try {
                        // The parsed copy is already in memory, so the network body is no longer
                        // needed.
                        response.a().close();
                    } catch (NullPointerException e) {
                        ErrorLogger.logError(e);
                    }
                }
            }
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            // IOException, NullPointerException and IllegalArgumentException all end in a null
            // result.
            inStream=null;
            ErrorLogger.logError(e);
        }
        return inStream;
    }

    /**
     * Sends body as a gzip-compressed octet-stream. Any completed response counts as success,
     * whatever its status; only the caught exceptions give false.
     */
    public static boolean postStream(String url, InputStream body) {
        z_2.a_2 cBuilder = App.httpClient.F().a(new GzipRequestInterceptor());
        z_2 client = cBuilder
                .d(5000, TimeUnit.MILLISECONDS)
                .I(0, TimeUnit.MILLISECONDS)
                .b();
        v_2 headers = new v_2.a_2()
                .d("User-Agent",System.getProperty("http.agent"))
                .a("User-Client", z_2.class.getSimpleName())
                .e();
        c0_2 requestBody=new c0_2() {
            @Override
            public r9.y_2 b() {
                return r9.y_2.f("application/octet-stream");
            }

            @Override
            public void g(ea.c_2 sink) {
                sink.i(n_2.e(body));
            }
        };
        try {
            client.a(new b0_2.a_2()
                    .f(headers)
                    .n(url)
                    .h(requestBody)
                    .b()).f();
            return true;
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            ErrorLogger.logError(e);
            return false;
        }
    }

    // Compresses request bodies with gzip unless a Content-Encoding is already set
    static class GzipRequestInterceptor implements x_2 {

        private c0_2 gzipBody(final c0_2 body) {
            return new c0_2() {

                @Override public y_2 b() { return body.b(); }
                // -1 marks the length as unknown, since the compressed size exists only after
                // writing.
                @Override public long a() { return -1; }

                @Override public void g(ea.c_2 sink) {
                    ea.j_2 deflaterSink = new ea.j_2(sink);
                    // BEST_SPEED favours low CPU time over compression ratio.
                    deflaterSink.a().setLevel(Deflater.BEST_SPEED);
                    ea.c_2 gzipSink = n_2.a(deflaterSink);
                    body.g(gzipSink);
                    gzipSink.close();
                }
            };
        }

        @Override public r9.d0_2 a(a_2 chain) throws IOException {
            b0_2 originalRequest = chain.b();
            // Requests with no body, or with an encoding already set, pass through unchanged, so
            // nothing is compressed twice.
            if (originalRequest.a() == null || originalRequest.d("Content-Encoding") != null) {
                return chain.a(originalRequest);
            }
            b0_2 compressedRequest = originalRequest.h()
                    .e("Content-Encoding", "gzip")
                    .g(originalRequest.g(), gzipBody(originalRequest.a()))
                    .b();
            return chain.a(compressedRequest);
        }
    }

    public static InputStream gunzipIfNeeded(InputStream inStream) throws IOException {
        // Room for 2 bytes lets the peeked signature be pushed back, so whichever stream is
        // returned still starts at byte 0.
        PushbackInputStream pushbackStream = new PushbackInputStream(inStream, 2);
        byte [] signature = new byte[2];
        // read may return fewer than 2 bytes; with only 1, signature[1] stays 0 and cannot match.
        int len = pushbackStream.read( signature);
        try {
            pushbackStream.unread(signature, 0, len);
            //Check if matches standard gzip magic number
            if ((signature[0] == (byte) (GZIPInputStream.GZIP_MAGIC))
                    && (signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))) {
                // Matched 0x1f 0x8b, the low then high byte of GZIP_MAGIC 0x8b1f.
                return new GZIPInputStream(pushbackStream);
            } else {
                return pushbackStream;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An empty body makes read return -1 and unread then throws; the stream is returned
            // undecoded.
            ErrorLogger.logError(e);
            return pushbackStream;
        }
    }
}
