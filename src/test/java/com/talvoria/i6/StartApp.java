/*
 * Runs the app once as a launcher would and prints the activity it opens and the URL the web view
 * loads, passing through the guide when it is a first start. If the photo property names a file,
 * it then drives the invoice flow by hand. It sets the server and starts invoice input through the
 * JavaScript bridge, writes the photo where the camera was asked to save, and returns the camera
 * result. Finally it opens the check screen and prints its label and value pairs.
 */
package com.talvoria.i6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvoria.cordova.invoice.CheckActivity;
import com.talvoria.cordova.invoice.InvoiceTest;
import com.talvoria.cordova.invoice.MainActivity;
import com.talvoria.guide.GuideActivity;

import i6server.I6Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android's launcher does (not part of the default test run):
 * mvn -B -ntp test -Dtest=StartApp [-Dphoto=FILE]
 * With a photo it also plays the web page's and the camera's parts against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		netcall app = NetcallTest.launch().get();
		Intent screen = shadowOf(app).getNextStartedActivity();
		// When a version is already stored, no guide is started and this is null.
		if (screen != null) {
			System.out.println("opens: " + screen.getComponent().getClassName());
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, screen).setup().get();
			guide.findViewById(R.id.tvInNew).performClick();
			shadowOf(app).receiveResult(screen, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
		}
		CordovaWebView webView = NetcallTest.webView(app);
		System.out.println("loads: " + shadowOf(webView).getLastLoadedUrl());

		String photo = System.getProperty("photo");
		if (photo == null || photo.isEmpty()) {
			// Without a photo the run ends after the start page.
			return;
		}
		I6Server server = new I6Server(0, Paths.get("stubs/server-data.json"));
		InvoiceTest.MediaStore.register();
		CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) shadowOf(webView).getJavascriptInterface(CordovaWebView.BRIDGE);
		bridge.exec("Server", "setServer", "1", "[\"" + server.getURL() + "\",\"demo\"]");
		// invoiceInput is expected to start MainActivity, the capture screen, which then starts a
		// camera intent that carries an EXTRA_OUTPUT file URI.
		bridge.exec("Invoice", "invoiceInput", "2", "[\"" + server.getURL() + "\",\"张伟\",\"op01\",\"E01\",\"i6\"]");
		MainActivity capture = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent camera = shadowOf(capture).getNextStartedActivity();
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Copies the photo to that path, then returns RESULT_OK with no data, as a camera that
		// wrote to EXTRA_OUTPUT does.
		Files.copy(Paths.get(photo), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		Intent check = shadowOf(capture).getNextStartedActivity();
		System.out.println("opens: " + check.getComponent().getClassName() + " qrString=" + check.getStringExtra("qrString"));
		CheckActivity checkActivity = Robolectric.buildActivity(CheckActivity.class, check).setup().get();
		// Gives the company lookup that the check screen starts time to answer.
		Thread.sleep(500);
		// Runs pending main-thread work so the lookup's answer shows in the fields before they are
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(checkActivity.findViewById(R.id.invoiceContent));
		server.stop();
	}

	/**
	 * Walks visible view groups depth first. For each EditText in a group whose first child is a
	 * TextView that isn't an EditText, it prints that child's text as the label, then the
	 * EditText's text. Hidden groups are skipped together with all their children.
	 */
	private static void print(View view) {
		if (!(view instanceof ViewGroup) || view.getVisibility() != View.VISIBLE) {
			return;
		}
		ViewGroup group = (ViewGroup) view;
		View first = group.getChildAt(0);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText && first instanceof TextView && !(first instanceof EditText)) {
				System.out.println(((TextView) first).getText() + ": " + ((EditText) child).getText());
			}
			print(child);
		}
	}
}
