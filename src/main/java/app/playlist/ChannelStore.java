/*
 * Merges favourite channel objects into a playlist array. The playlist is changed in place and
 * returned. Index 0 of the playlist holds a list of group descriptors: either a "Favourites"
 * descriptor is added to it, or a new list is put in front. The favourite objects are then
 * appended after every existing entry. A group descriptor's "pos" is the index just before its
 * first entry, and each appended favourite records its own index and its 1-based order.
 */
package app.playlist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelStore {
    public static JSONArray mergeFavourites(JSONArray playlist, JSONArray favourites) {
        if (favourites.length() == 0) return playlist; //Return playlist if no favourites
        JSONArray groups = playlist;
        JSONArray firstGroup;
        JSONArray favPlaylist = new JSONArray();
        JSONObject favArrItem = new JSONObject();
        JSONObject firstGroupItem;
        // If index 0 is not an array, every entry moves up one place and a new group list with
        // "Channels" and "Favourites" goes in front.
        if (groups.optJSONArray(0) == null) {
            firstGroup=new JSONArray();
            //Creating "Favourites" group:
            firstGroupItem = new JSONObject();
            try {
                for (int n = groups.length(); n > 0; n--) groups.put(n, groups.opt(n - 1));
                firstGroupItem.put("name", "Channels");
                firstGroupItem.put("pos", 0);
                favArrItem.put("name", "Favourites");
                // The shift leaves the old entries at 1..L and the length at L+1, so pos is L, the
                // index just before the first favourite appended below. With 3 channels, for
                // example, the channels sit at 1..3, Favourites gets pos 3, and the favourites
                // land at 4, 5 and so on.
                favArrItem.put("pos", groups.length()-1);
                favArrItem.put("new", true);
                firstGroup.put(0,firstGroupItem);
                firstGroup.put(1, favArrItem);
                groups.put(0,firstGroup);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        } else {//channel groups already exist
            firstGroup=groups.optJSONArray(0);
            try {
                favArrItem.put("name", "Favourites");
                // Same rule as the other branch: pos is the last current index, and the favourites
                // are appended right after it.
                favArrItem.put("pos", groups.length()-1);
                favArrItem.put("new", true);
                firstGroup.put(firstGroup.length(),favArrItem);
                groups.put(0,firstGroup);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
        for (int n=0; n<favourites.length(); n++){
            // Each favourite object is edited in place, so it gains the same pos and favPos keys
            // inside the caller's favourites array too. favPos counts from 1 in the favourites'
            // own order.
            favArrItem=favourites.optJSONObject(n);
            try {
                favArrItem.put("pos", groups.length());
                favArrItem.put("favPos", n+1);
                groups.put(groups.length(), favArrItem);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
        return groups;
    }
}
