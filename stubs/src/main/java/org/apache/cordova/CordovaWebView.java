// Stand-in for the modified Cordova that the app was built on (no registry serves it): the web
// view with the JavaScript bridge that the page calls the plug-ins through.
package org.apache.cordova;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CordovaWebView extends WebView {
    public static final String BRIDGE = "cordovaBridge";

    /** Set while a plug-in's activity is in front of the app. */
    public boolean otherActivityRunning = false;

    private final CordovaInterface cordova;
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public CordovaWebView(CordovaActivity cordova) {
        super(cordova);
        this.cordova = cordova;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE);
    }

    public class Bridge {
        /** Calls the plug-in that config.xml registers under service, on the UI thread. */
        @JavascriptInterface
        public void exec(final String service, final String action, final String callbackId, final String argsJson) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
                    try {
                        CordovaPlugin plugin = plugins.get(service);
                        if (plugin == null) {
                            plugin = (CordovaPlugin) Class.forName(Config.getPluginClass(service)).newInstance();
                            plugin.initialize(cordova, CordovaWebView.this);
                            plugins.put(service, plugin);
                        }
                        if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                            callbackContext.error("Invalid action");
                        }
                    } catch (Exception e) {
                        callbackContext.error(String.valueOf(e));
                    }
                }
            });
        }
    }
}
