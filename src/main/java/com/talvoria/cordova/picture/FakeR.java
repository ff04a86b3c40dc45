package com.talvoria.cordova.picture;

import android.content.Context;

/**
 * Looks up the app's resource ids by name, so that the plug-in code does not depend on the app's R.
 */
public class FakeR {
    private final Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
