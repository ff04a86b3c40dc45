package com.talvoria.cordova.server;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The web page calls this plug-in after sign-in with the server URL and the user ID. netcall
 * reads them to close the server session.
 */
public class Server extends CordovaPlugin {
	private static String serverURL = "";
	private static String userID = "";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("setServer".equals(action)) {
			serverURL = args.getString(0);
			userID = args.getString(1);
			callbackContext.success();
			return true;
		}
		return false;
	}

	public static String getServerURL() {
		return serverURL;
	}

	public static String getUserID() {
		return userID;
	}
}
