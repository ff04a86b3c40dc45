// Stand-in for the modified Cordova that the app was built on (no registry serves it): hands a
// plug-in's answer back to the page's callback.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success() {
        send(true, "");
    }

    public void error(String message) {
        send(false, message);
    }

    private void send(boolean ok, String message) {
        webView.evaluateJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + ok + "," + JSONObject.quote(message) + ")", null);
    }
}
