// Stand-in for the modified Cordova that the app was built on (no registry serves it): keeps the
// key-value pairs that the web pages read as their settings.
package org.apache.cordova;

import android.content.Context;

public class JSConfigInfo {
    public static final String PREFERENCES = "JSConfigInfo";

    public static void addKeyValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
