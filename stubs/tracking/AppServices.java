// Stand-in for the analytics tracker (an analytics service is not here); see README. It keeps
// the screen name and the hits it is given and sends nothing.
package tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppServices {

    public String screenName;
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
