/*
 * Pulls numeric parts out of dash-separated channel IDs and scrapes video pages with Jsoup to find
 * HLS stream addresses. The scraping methods fetch a page, take the JSON embedded in one of its
 * script tags, and reach nested fields by reparsing optString output through
 * HttpClient.parseJsonObject. Caught I/O, null and index errors are logged and turned into a fixed
 * local fallback address or empty strings, so callers get a fallback value instead of an exception
 * in those cases.
 */
package app.playlist;

import java.io.IOException;

import org.jsoup.Jsoup;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoUrlExtractor {

    /**
     * Splits on "-" and parses index 2, so "12-34-56-78" gives 56. A missing part gives 0 after
     * logging. String.split drops trailing empty parts, so "12-34-" also gives 0. A non-numeric
     * part throws NumberFormatException, which is not caught here.
     */
    public static Integer parseThirdPart(String channelID) {
        String[] chIDextract = channelID.split("-");
        Integer theID;
        try {
            theID = Integer.parseInt(chIDextract[2]);
        } catch (ArrayIndexOutOfBoundsException e) {
            theID=0;
            ErrorLogger.logError(e);
        }
        return theID;
    }

    /**
     * Same as parseThirdPart but for index 1; "12-34-56-78" gives 34.
     */
    public static Integer parseSecondPart(String channelID) {
        String[] chIDextract = channelID.split("-");
        Integer theID;
        try {
            theID = Integer.parseInt(chIDextract[1]);
        } catch (ArrayIndexOutOfBoundsException e) {
            theID=0;
            ErrorLogger.logError(e);
        }
        return theID;
    }

    /**
     * Same as parseThirdPart but for index 3; "12-34-56-78" gives 78, and "12-34-56" gives 0.
     */
    public static Integer parseFourthPart(String channelID) {
        String[] chIDextract = channelID.split("-");
        Integer theID;
        try {
            theID = Integer.parseInt(chIDextract[3]);
        } catch (ArrayIndexOutOfBoundsException e) {
            theID=0;
            ErrorLogger.logError(e);
        }
        return theID;
    }

    /**
     * Same as parseThirdPart but for index 0; "12-34" gives 12. This part always exists, so only a
     * non-numeric first part fails.
     */
    public static Integer parseFirstPart(String channelID) {
        String[] chIDextract = channelID.split("-");
        Integer theID;
        try {
            theID = Integer.parseInt(chIDextract[0]);
        } catch (ArrayIndexOutOfBoundsException e) {
            theID=0;
            ErrorLogger.logError(e);
        }
        return theID;
    }

    /**
     * Fetches the page and takes the first script containing "hls". The text after its first
     * "player": marker, up to the next one if the marker repeats, is parsed as an object. The
     * first element of its params array is turned into text with optString and parsed again, and
     * the hls field of that object is the result. A failed parse yields null, so the next call
     * raises the caught NullPointerException and the fallback address is returned.
     */
    public static String extractVkHls(String vkUrl) {
        String url;
        try {
            url = HttpClient.parseJsonObject(HttpClient.parseJsonObject(Jsoup.connect(vkUrl)
                    .get().select("script:containsData(\"hls\")")
                    .first().data()
                    .split("\"player\":")[1])
                    .optJSONArray("params").optString(0))
                    .optString("hls");
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            url = "http://localhost/vk-fail.m3u8";
            ErrorLogger.logError(e);
        }
        return url;
    }

    /**
     * Walks the page the same way as extractVkHls and returns {title, url}. The title is md_title,
     * followed by " / " and md_author when the author is non-empty, so "Song" and "Band" give
     * "Song / Band". On a caught failure both stay "", with no fallback address.
     */
    public static String[] extractVkTitleAndUrl(String vkUrl) {
        String url = "";
        String title = "";
        try {
            JSONObject vkStream=HttpClient.parseJsonObject(HttpClient.parseJsonObject(Jsoup.connect(vkUrl)
                    .get().select("script:containsData(\"hls\")")
                    .first().data()
                    .split("\"player\":")[1])
                    .optJSONArray("params").optString(0));
            url = vkStream.optString("hls");
            title = vkStream.optString("md_title");
            String artist=vkStream.optString("md_author");
            if (!artist.isEmpty()) artist=" / "+artist;
            title=title+artist;
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
        }
        return (new String[]{title, url});
    }

    /**
     * The video ID is the text after a short-link prefix, or the text after the first "?v=", which
     * keeps any later query parameters: "x?v=abc&t=5" gives "abc&t=5". With neither form present,
     * "0" is used. The watch page built from that ID is fetched, the text after the
     * ytInitialPlayerResponse assignment is parsed, and streamingData is reparsed from its
     * optString text.
     */
    public static String extractYoutubeHls(String url, String q) {
        String ytLinkStr;
        String videoID;
        JSONObject playerConfig=new JSONObject();
        JSONObject ytStreams = null;
        if (url.contains("http://youtu.be/")) {
            videoID = url.replace("http://youtu.be/", "");
        } else if (url.contains("https://youtu.be/")) {
            videoID = url.replace("https://youtu.be/", "");
        } else {
            try {
                videoID = url.split("\\?v=")[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                videoID = "0";
                ErrorLogger.logError(e);
            }
        }
        ytLinkStr = "https://www.youtube.com/watch?v=" + videoID;
        try {
            playerConfig=HttpClient.parseJsonObject(Jsoup.connect(ytLinkStr).get().select("script:containsData(var "
                    +"ytInitialPlayerResponse)").first().data().split("var ytInitialPlayerResponse = ")[1]);
            ytStreams=HttpClient.parseJsonObject(playerConfig.optString("streamingData"));
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
        }
        // The manifest URL is used only when playabilityStatus.status is "OK"; in any other case,
        // or when the URL is empty, the fixed fallback address is returned.
        if ((ytStreams != null) && HttpClient.parseJsonObject(playerConfig.optString("playabilityStatus"))
                .optString("status").equals("OK")) {
            try {
                url = ytStreams.optString("hlsManifestUrl");
            } catch (NullPointerException e) {
                url = "";
                ErrorLogger.logError(e);
            }
        } else {
            url = "";
        }
        if (url.isEmpty()) url = "http://localhost/yt-fail.m3u8";
        return url;
    }

    /**
     * Uses the same ID extraction and page fetch as extractYoutubeHls, but with a fixed desktop
     * browser User-Agent and no playability check. An hlsManifestUrl wins when present. Otherwise
     * adaptiveFormats is searched: with a non-empty q, each format whose qualityLabel contains q
     * overwrites url, so the last match wins; q "720" matching "720p" and then "720p60" gives the
     * second. With an empty q, the first format's url is taken.
     */
    public static String extractYoutubeHlsForQuality(String url, String q) {//extracts video stream for specified quality

        String ytLinkStr;
        String videoID;
        JSONObject playerConfig=new JSONObject();
        JSONObject ytStreams = null;
        JSONArray ytStreamsFormatsArr;
        if (url.contains("http://youtu.be/")) {
            videoID = url.replace("http://youtu.be/", "");
        } else if (url.contains("https://youtu.be/")) {
            videoID = url.replace("https://youtu.be/", "");
        } else {
            try {
                videoID = url.split("\\?v=")[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                videoID = "0";
                ErrorLogger.logError(e);
            }
        }
        ytLinkStr = "https://www.youtube.com/watch?v=" + videoID;

        try {
            playerConfig=HttpClient.parseJsonObject(Jsoup.connect(ytLinkStr)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 "
                            + "(KHTML, like Gecko) Version/16.4 Safari/605.1.15")
                    .get().select("script:containsData(var ytInitialPlayerResponse)")
                    .first().data().split("var ytInitialPlayerResponse = ")[1]);
            ytStreams=HttpClient.parseJsonObject(playerConfig.optString("streamingData"));
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
        }
        if (ytStreams != null) {
                url = ytStreams.optString("hlsManifestUrl");
                if (url.isEmpty()) {
                    ytStreamsFormatsArr = HttpClient.parseJsonArray(ytStreams.optString("adaptiveFormats"));
                    if (!q.isEmpty()) {
                        for (int i = 0; i < ytStreamsFormatsArr.length(); i++) {
                            if (ytStreamsFormatsArr.optJSONObject(i).optString("qualityLabel").contains(q)) {
                                try {
                                    url = ytStreamsFormatsArr.optJSONObject(i).optString("url");
                                } catch (NullPointerException e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                        }
                    } else {
                        try {
                            url = ytStreamsFormatsArr.optJSONObject(0).optString("url");
                        } catch (NullPointerException e) {
                            ErrorLogger.logError(e);
                        }
                    }
                }
            } else {
                url="";
            }
            // No match, or a chosen format without a url, leaves url empty, so the fallback
            // address is returned.
            if (url.isEmpty()) url = "http://localhost/yt-fail.m3u8";
            return url;
    }

}
