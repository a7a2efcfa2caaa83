/*
 * Downloads a URL as a stream, optionally unpacking an XML playlist and turning it into JSON text,
 * and uploads a stream as a gzip-compressed POST. fetchStream and postStream each derive a client
 * from App.httpClient with a 5 s connect timeout and no read timeout. GzipRequestInterceptor is
 * also used by HttpClient.postFormGzipped. gunzipIfNeeded checks the gzip signature before
 * unwrapping, so a stream that is not gzip passes through unchanged.
 */
package app.playlist;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.tukaani.xz.XZInputStream;

import org.json.JSONObject;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ixnolix.app.common.App;
import xml.XmlToJson;

public class StreamFetcher {
    /**
     * For playlistType "xml", the body is unpacked according to the URL suffix, converted with
     * XmlToJson.parseJson, and returned as an in-memory stream of the JSON text; the response is
     * then closed. Any other type, "plist_off" included, returns the open network stream, which
     * the caller must close. A null conversion result gives null. A caught exception closes the
     * response and returns null.
     */
    public static InputStream fetchStream(String url, String playlistType) {
        InputStream inStream = null;
        OkHttpClient.Builder cBuilder=App.httpClient.newBuilder();
        // Response caching is turned off for this client, so each fetch goes to the network.
        cBuilder = cBuilder.cache(null);
        OkHttpClient client = cBuilder
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Response response = null;
        Headers headers = new Headers.Builder()
                .set("User-Agent",System.getProperty("http.agent"))
                .build();
        try {
            response = client.newCall(new Request.Builder().headers(headers)
                    .url(url)
                    .build()).execute();
            inStream = response.body().byteStream();
            if (!playlistType.equals("plist_off")) {
                if (playlistType.equals("xml")) {
                    // Only .gz and .gzip go through gunzipIfNeeded, which returns the stream as it
                    // is when the leading bytes lack the gzip signature.
                    if (url.endsWith(".gz") || url.endsWith(".gzip")) {
                        try {
                            inStream = gunzipIfNeeded(inStream);
                        } catch (ZipException ex) {
                            ErrorLogger.logError(ex);
                        }
                    } else if (url.endsWith(".xz")) {
                        try {
                            inStream = new XZInputStream(inStream);
                        } catch (ZipException ex) {
                            ErrorLogger.logError(ex);
                        }
                    } else if (url.endsWith(".zip")) {
                        // Only the first archive entry is read: getNextEntry positions the stream
                        // at its data, and later entries are ignored.
                        ZipInputStream zipStream = new ZipInputStream(inStream);
                        try {
                            zipStream.getNextEntry();
                            inStream = zipStream;
                        } catch (RuntimeException ex) {
                            ErrorLogger.logError(ex);
                        }
                    }
                    JSONObject xml = XmlToJson.parseJson(inStream);
                    if (xml != null) {
                        // getBytes encodes with the platform default charset.
                        inStream = new ByteArrayInputStream(xml.toString().getBytes());
                    } else {
                        inStream = null;
                    }
                    try {
                        // The JSON text is now held in memory, so the body can be closed; the
                        // returned stream no longer depends on the connection.
                        response.body().close();
                    } catch (NullPointerException e) {
                        ErrorLogger.logError(e);
                    }
                }
            }
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            // IOException, NullPointerException and IllegalArgumentException all end in a null
            // result, and a response already received is closed.
            if (response != null) response.close();
            inStream=null;
            ErrorLogger.logError(e);
        }
        return inStream;
    }

    /**
     * POSTs body as application/octet-stream, gzipped by GzipRequestInterceptor. The response is
     * closed unread. A true result only means the call finished without an exception; OkHttp
     * returns normally for error statuses such as 404 or 500, so those also give true. body is
     * read to its end but not closed here, so the caller still owns it.
     */
    public static boolean postStream(String url, InputStream body) {
        OkHttpClient.Builder cBuilder = App.httpClient.newBuilder().addInterceptor(new GzipRequestInterceptor());
        OkHttpClient client = cBuilder
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Headers headers = new Headers.Builder()
                .set("User-Agent",System.getProperty("http.agent"))
                .add("User-Client", OkHttpClient.class.getSimpleName())
                .build();
        RequestBody requestBody=new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(Okio.source(body));
            }
        };
        try {
            client.newCall(new Request.Builder()
                    .headers(headers)
                    .url(url)
                    .post(requestBody)
                    .build()).execute().close();
            return true;
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            ErrorLogger.logError(e);
            return false;
        }
    }

    // Compresses request bodies with gzip unless a Content-Encoding is already set
    static class GzipRequestInterceptor implements Interceptor {

        /**
         * Wraps body so its bytes pass through a gzip encoder at the fastest level. contentLength
         * is -1 because the compressed size is unknown until the body is written, so OkHttp sends
         * it chunked.
         */
        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {

                @Override public MediaType contentType() { return body.contentType(); }
                @Override public long contentLength() { return -1; }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    GzipSink deflaterSink = new GzipSink(sink);
                    deflaterSink.deflater().setLevel(Deflater.BEST_SPEED);
                    BufferedSink gzipSink = Okio.buffer(deflaterSink);
                    body.writeTo(gzipSink);
                    // Closing finishes the deflate stream and writes the gzip trailer; without
                    // this the receiver would get a truncated gzip stream.
                    gzipSink.close();
                }
            };
        }

        @Override public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests without a body are also passed on unchanged, since there is nothing to
            // compress.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }
            // The original method is kept while the body is swapped for its gzip wrapper.
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzipBody(originalRequest.body()))
                    .build();
            return chain.proceed(compressedRequest);
        }
    }

    /**
     * Reads up to two bytes, pushes them back, and wraps the stream in a GZIPInputStream only when
     * they match the gzip signature 0x1f 0x8b. GZIP_MAGIC holds that signature low byte first,
     * which is why its low byte is compared first. The pushback keeps every byte available to
     * whichever stream is returned.
     */
    public static InputStream gunzipIfNeeded(InputStream inStream) throws IOException {
        PushbackInputStream pushbackStream = new PushbackInputStream(inStream, 2);
        byte [] signature = new byte[2];
        int len = pushbackStream.read( signature);
        try {
            // Only the bytes actually read are pushed back. A one-byte stream therefore stays
            // intact and fails the match, because signature[1] remains 0.
            pushbackStream.unread(signature, 0, len);
            //Check if matches standard gzip magic number
            if ((signature[0] == (byte) (GZIPInputStream.GZIP_MAGIC))
                    && (signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))) {
                return new GZIPInputStream(pushbackStream);
            } else {
                return pushbackStream;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
            return pushbackStream;
        }
    }
}
