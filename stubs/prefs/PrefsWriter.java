// Stand-in for the key/value writer that the analytics plugin hands the sub-app id: keeps each
// string it is given in the app's private preferences file "prefs".
package prefs;

import android.content.Context;

public class PrefsWriter {
    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
