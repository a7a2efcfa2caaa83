// Stand-in for the analytics tracker's hit builder (an analytics service is not here); see
// README.
package tracking;

import java.util.HashMap;
import java.util.Map;

public class TrackerParamsBuilder {

    private final Map<String, String> params = new HashMap<>();

    public Map<String, String> build() {
        return params;
    }
}
