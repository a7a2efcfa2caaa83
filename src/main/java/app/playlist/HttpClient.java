/*
 * Sends form data over HTTP with OkHttp clients derived from App.httpClient, turns JSON text into
 * org.json values, and streams a channel playlist into JSON. Each request method builds its own
 * client with a 5 s connect timeout and no read timeout, and sends the system http.agent value as
 * User-Agent. Caught failures are logged and give an empty string or null instead of an exception.
 * parseChannelPlaylist assigns the shared static reader that readChannels, readStringArray and
 * readArchive then consume, so those three read from whatever reader it last set.
 */
package app.playlist;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ixnolix.app.FullscreenActivity;
import ixnolix.app.common.App;

public class HttpClient {
    /**
     * Shared by readChannels, readStringArray and readArchive; parseChannelPlaylist assigns a new
     * reader for each stream and closes it when done.
     */
    private static JsonReader reader;

    /**
     * Opens the file named by catChannelID inside the app's private files directory. A missing or
     * unreadable file is logged and gives null, and the caller must close a non-null stream.
     */
    public static InputStream openCachedFile(String catChannelID) {
        File f = new File(App.context.getFilesDir() + File.separator + catChannelID);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
        } catch (IOException e) {
            ErrorLogger.logError(e);
        }
        return fis;
    }

    /**
     * The request has no body: every field of json becomes a query parameter on url, and OkHttp
     * sends it as a GET. Values are taken with optString, so non-string values go as their text.
     */
    public static String postForm(String url, JSONObject json) {
        OkHttpClient client = App.httpClient
                .newBuilder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Headers headers = new Headers.Builder()
                .set("User-Agent",System.getProperty("http.agent"))
                .add("User-Client", OkHttpClient.class.getSimpleName())
                .build();
        String responseBody = "";
        HttpUrl.Builder formBuilder=HttpUrl.get(url).newBuilder();
        // names() is fetched again on each pass. For an empty json, org.json returns null from
        // names(), which throws here before any request is built.
        for (int n=0; n<json.names().length(); n++) {
            formBuilder.addQueryParameter(json.names().optString(n),
                    json.optString(json.names().optString(n)));
        }
        try {
            Response response = client.newCall(new Request.Builder()
                    .headers(headers)
                    .url(formBuilder.build()).build()).execute();
            // string() reads the whole body into memory and closes it, which releases the
            // connection. An I/O failure leaves the empty string as the result.
            responseBody = response.body().string();
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            ErrorLogger.logError(e);
        }
        return responseBody;
    }

    /**
     * Same query-string GET as postForm, but it returns the response body's byte stream unread.
     * The caller owns that stream and must close it to release the connection. Returns null after
     * a logged I/O failure.
     */
    public static InputStream postFormForStream(String url, JSONObject json) {
        OkHttpClient client = App.httpClient
                .newBuilder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        InputStream inStream= null;

        Headers headers = new Headers.Builder()
                .set("User-Agent",System.getProperty("http.agent"))
                .add("User-Client", OkHttpClient.class.getSimpleName())
                .build();
        HttpUrl.Builder formBuilder=HttpUrl.get(url).newBuilder();
        for (int n=0; n<json.names().length(); n++) {
            formBuilder.addQueryParameter(json.names().optString(n),
                    json.optString(json.names().optString(n)));
        }
        Request request=new Request.Builder()
                .headers(headers)
                .url(formBuilder.build()).build();
        try {
            Response response = client.newCall(request).execute();
            inStream = response.body().byteStream();
        } catch (IOException | NullPointerException e){
            ErrorLogger.logError(e);
        }
        return inStream;
    }

    /**
     * Null or empty text gives null without logging. Text that is not a JSON array is logged and
     * also gives null, so callers see one null for both cases.
     */
    public static JSONArray parseJsonArray(String jsonStr) {
        if ((jsonStr == null) || jsonStr.isEmpty()) return null;
        JSONArray jsonArray=null;
        try {
            jsonArray = new JSONArray(jsonStr);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return jsonArray;
    }

    /**
     * Collects each element as a string. On a parse error the list built so far is returned, which
     * is empty if the text itself was invalid, so this method never returns null.
     */
    public static ArrayList<String> parseStringArray(String jsonStr) {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int n = 0; n < jsonArray.length(); n++) {
                arrayList.add(jsonArray.getString(n));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return arrayList;
    }

    /**
     * Works like parseJsonArray, but for objects. VideoUrlExtractor chains this with optString to
     * reach nested objects: optString on an object value yields its JSON text, which is parsed
     * again here.
     */
    public static JSONObject parseJsonObject(String jsonStr) {
        if ((jsonStr == null) || jsonStr.isEmpty()) return null;
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return jsonObject;
    }

    /**
     * Sends json as a urlencoded POST form. An array value becomes one form field per element
     * under the same name, so {"ids":[3,7]} posts ids=3&ids=7; any other value uses its toString.
     * A null or empty json returns "" without making a request.
     */
    public static String postFormGzipped(String url, JSONObject json) {
        StringBuilder bigString = new StringBuilder();
        FormBody.Builder formBuilder = new FormBody.Builder();
        boolean isBigData = false;
        boolean fieldExists = false;
        JSONArray valArr = new JSONArray();
        if ((json == null) || (json.length() == 0)) return "";
        for (int n = 0; n < json.names().length(); n++) {
            String name = json.names().optString(n);
            Object val=json.opt(json.names().optString(n));
            if (val instanceof JSONArray) {
                fieldExists = true;
                valArr=json.optJSONArray(name);
            } else {
                fieldExists = false;
            }
            if (name.equals("epgCodes")) {
                //epgCodes are sent as a gzipped raw body instead of a form field
                isBigData=true;
                // The toString of val becomes the raw body; for an array that is its JSON text.
                // Once this key is seen, the request body is this text alone, and the form fields
                // gathered for other keys are not sent.
                bigString.append(val);
            } else if (fieldExists) {
                for (int m = 0; m<valArr.length(); m++) {
                    formBuilder.add(name, valArr.optString(m));
                }
            } else {
                formBuilder.add(name, val.toString());
            }
        }
        String bigStr=bigString.toString();
        OkHttpClient client = App.httpClient
                .newBuilder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        if (isBigData) {
            // The gzip interceptor is added only for the raw body. That request carries no
            // Content-Encoding, so the interceptor compresses it and marks it gzip.
            client=client.newBuilder()
                    .addInterceptor(new StreamFetcher.GzipRequestInterceptor())
                    .build();
        }
        Headers headers = new Headers.Builder()
                .set("User-Agent",System.getProperty("http.agent"))
                .add("User-Client", OkHttpClient.class.getSimpleName())
                .build();
        String responseBody="";
        try {
            Request.Builder requestBuilder=new Request.Builder()
                    .headers(headers)
                    .url(url);
            if (isBigData) {
                requestBuilder=requestBuilder.post(RequestBody.create(bigStr, MediaType.get("application/octet-stream")));
            } else {
                requestBuilder=requestBuilder.post(formBuilder.build());
            }
            Request request=requestBuilder.build();
            Response response = client.newCall(request).execute();
            // string() reads the full response and closes the body; a caught failure leaves "" as
            // the result.
            responseBody = response.body().string();
        } catch (IOException | NullPointerException | IllegalArgumentException e){
            ErrorLogger.logError(e);
        }
        return responseBody;
    }

    /**
     * Reads an array of objects whose values are string arrays, so [{"5":["a","b"]}] becomes the
     * same structure in org.json. The reader must sit at the array's start. Values are read with
     * nextString, so numbers are accepted as text, but a null or nested value throws
     * IllegalStateException, which parseChannelPlaylist catches.
     */
    public static JSONArray readArchive() throws IOException {
        JSONArray archiveData=new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JSONObject archChannel = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String chIndex = reader.nextName();
                JSONArray archInfo=new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    archInfo.put(reader.nextString());
                }
                reader.endArray();
                try {
                    archChannel.put(chIndex, archInfo);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
            reader.endObject();
            archiveData.put(archChannel);
        }
        reader.endArray();
        return archiveData;
    }

    /**
     * Reads the top-level channel array and keeps element order. An element that is itself an
     * array is a list of group descriptors: its objects keep "pos" as an int and every other
     * property as a string. Any other element is read as a flat channel object whose values are
     * all strings. This keeps a group list at index 0, which ChannelStore.mergeFavourites checks
     * for.
     */
    public static JSONArray readChannels() throws IOException {
        JSONArray channels = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) { //nested array of channel groups
                reader.beginArray();
                JSONArray channelGroup = new JSONArray();
                while (reader.hasNext()) {
                    JSONObject channel = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String property = reader.nextName();
                        try {
                            if (property.equals("pos")) {
                                channel.put(property, reader.nextInt());
                            } else {
                                channel.put(property, reader.nextString());
                            }
                        } catch (JSONException e) {
                            ErrorLogger.logError(e);
                        }                    }
                    reader.endObject();
                    channelGroup.put(channel);
                }
                reader.endArray();
                channels.put(channelGroup);
            } else {
                reader.beginObject();
                JSONObject channel = new JSONObject();
                while (reader.hasNext()) {
                    String property = reader.nextName();
                    String propValue;
                    // Nulls are consumed explicitly because nextString throws on a null token;
                    // they are stored as "".
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        propValue="";
                    } else {
                        propValue=reader.nextString();
                    }
                    try {
                        channel.put(property, propValue);
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                reader.endObject();
                channels.put(channel);
            }
        }
        reader.endArray();

        return channels;
    }

    /**
     * Returns the JSON text of the string array rather than an org.json value. That text is what
     * parseChannelPlaylist stores in the icon list fields.
     */
    public static String readStringArray() throws IOException {
        JSONArray stringData=new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            stringData.put(reader.nextString());
        }
        reader.endArray();
        return stringData.toString();
    }

    /**
     * Reads a playlist stream in one pass. A top-level object is read key by key: "channels" gives
     * the result, the icon keys and "archive" fill static fields on FullscreenActivity as a side
     * effect, and unknown keys are skipped. Any other top-level value is read as the channel array
     * itself. A null stream gives an empty array. A parse error keeps the channels if they were
     * already read, and otherwise gives an empty array.
     */
    public static JSONArray parseChannelPlaylist(InputStream inStream) {
        JSONArray channels=new JSONArray();
        if (inStream!=null) {
            try {
                // InputStreamReader decodes with the platform default charset here.
                reader=new JsonReader(new BufferedReader(new InputStreamReader(inStream)));
                try {
                    // peek inspects the first token without consuming it, so the same reader can
                    // then go either way.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()){
                            String name=reader.nextName();
                            if (name.equals("channels")) {
                                channels = readChannels();
                            } else if (name.equals("icons")) {
                                FullscreenActivity.iconList=readStringArray();
                            } else if (name.equals("iconsSmall")) {
                                FullscreenActivity.iconListSmall=readStringArray();
                            } else if (name.equals("iconsHi")) {
                                FullscreenActivity.iconListHi=readStringArray();
                            } else if (name.equals("iconsSmallHi")) {
                                FullscreenActivity.iconListSmallHi=readStringArray();
                            } else if (name.equals("archive")) {
                                FullscreenActivity.archiveList=readArchive();
                            } else {
                                reader.skipValue();
                            }
                        }
                    } else {
                        channels = readChannels();
                    }
                } catch (IOException | IllegalStateException e) {
                    ErrorLogger.logError(e);
                } finally {
                    // Closing the reader also closes inStream, so callers must not reuse the
                    // stream they passed in.
                    reader.close();
                }
            } catch (IOException e) {
                ErrorLogger.logError(e);
            }
        }
        return channels;
    }
}
