/*
 * Converts an XML stream into nested JSONObjects with a pull parser. parseJson skips to the first
 * start tag and stores that root's readElement result under its name, and readElement calls itself
 * for each child. Any parse, IO or JSON error is logged and gives null.
 */
package xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.playlist.ErrorLogger;

/**
 * Turns an XML document such as an XMLTV guide into JSON: elements become keys (repeated ones an
 * array), attributes and text their values; text beside attributes or children goes under
 * "content".
 */
public class XmlToJson {

    /** Returns null when nothing parses. */
    public static JSONObject parseJson(InputStream inStream) {
        if (inStream == null) return null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(inStream, null);
            int event = parser.next();
            while (event != XmlPullParser.START_TAG) {
                if (event == XmlPullParser.END_DOCUMENT) return null;
                event = parser.next();
            }
            JSONObject json = new JSONObject();
            json.put(parser.getName(), readElement(parser));
            return json;
        } catch (XmlPullParserException | IOException | JSONException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }

    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject element = new JSONObject();
        // Attributes are stored first, so a child or "content" with the same name as an attribute
        // is added to it rather than replacing it.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        // Nested end tags are consumed by the recursive calls, so the first END_TAG this loop sees
        // closes the current element.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                // accumulate turns a repeated child into an array, so two programme elements
                // become a two-element "programme" array.
                element.accumulate(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        String content = text.toString().trim();
        // An element with no attributes or children collapses to its trimmed text, so a title
        // element holding " News " becomes "News".
        if (element.length() == 0) return content;
        if (!content.isEmpty()) element.put("content", content);
        return element;
    }
}
