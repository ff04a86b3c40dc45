// Stand-in for the Baidu push SDK, which is not rebuilt here: it only logs the call, so that the
// app's code runs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "startWork " + loginType + " " + apiKey);
    }
}
