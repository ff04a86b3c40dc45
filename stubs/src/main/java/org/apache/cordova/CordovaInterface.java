// Stand-in for the modified Cordova that the app was built on (no registry serves it): the
// members that the plug-ins call.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    Activity getActivity();

    ExecutorService getThreadPool();
}
