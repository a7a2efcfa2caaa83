// Stand-in for androidx.core's ContextCompat (served only as an AAR, which Maven can't put on a
// class path); see README.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
