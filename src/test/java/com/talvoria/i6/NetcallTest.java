/*
 * Tests the app's main Cordova activity, netcall, launched as the home-screen launcher starts it.
 * The tests cover the first-run guide, loading the start page, resource lookup by name, starting
 * the push services, how resume treats a pending crop, and closing the server session on stop and
 * destroy. Results are read through Robolectric shadows: started activities, the web view's last
 * loaded URL and JavaScript interface, and log lines. The session tests also use an I6Server,
 * whose closedSessions list records each user name it is told to close. StartApp reuses launch and
 * webView.
 */
package com.talvoria.i6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.talvoria.Await;
import com.talvoria.cordova.picture.FakeR;
import com.talvoria.guide.GuideActivity;

import i6server.I6Server;

import java.nio.file.Paths;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.JSConfigInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetcallTest {
	/**
	 * This is the context for the shared preferences that decide whether this is a first start.
	 * Robolectric gives each test a fresh application, so values stored in one test don't carry
	 * into the next.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private I6Server server;

	@After
	public void stopServer() {
		// Only the session tests start a server, so in the other tests this stays null.
		if (server != null) {
			server.stop();
		}
	}

	static ActivityController<netcall> launch() {
		// Sends the main action, launcher category and explicit component that the launcher would
		// send. setup then creates, starts, resumes and shows the activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClassName("com.talvoria.i6", "com.talvoria.i6.netcall");
		return Robolectric.buildActivity(netcall.class, launcher).setup();
	}

	static CordovaWebView webView(Activity activity) {
		// The CordovaWebView is expected to be the first child of the content frame.
		return (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void storeVersion() {
		// A stored version marks a later start, so launch skips the guide. commit writes it
		// synchronously, before the activity reads it.
		context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE).edit().putString("version", "1").commit();
	}

	@Test
	public void firstStartShowsTheGuideThenLoadsTheStartPage() {
		netcall activity = launch().get();
		// With no version stored, the guide is started for a result and no page is loaded yet.
		ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GuideActivity.class.getName(), guide.intent.getComponent().getClassName());
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

		GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide.intent).setup().get();
		guideActivity.findViewById(R.id.tvInNew).performClick();
		assertTrue(guideActivity.isFinishing());
		// Robolectric doesn't pass results between activities by itself, so the guide's result is
		// handed to netcall here. Only then does the start page load, with a time query.
		shadowOf(activity).receiveResult(guide.intent, shadowOf(guideActivity).getResultCode(), shadowOf(guideActivity).getResultIntent());
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("file:///android_asset/www/index.html?time="));
	}

	@Test
	public void storedVersionLoadsTheStartPageAtOnce() {
		storeVersion();
		netcall activity = launch().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("file:///android_asset/www/index.html?time="));
	}

	@Test
	public void resourceIdsMatchR() {
		// FakeR must return, for each type and name, the same id as the generated R class.
		FakeR fakeR = new FakeR(context);
		assertEquals(R.layout.invoice_check_main, fakeR.getId("layout", "invoice_check_main"));
		assertEquals(R.id.srv1, fakeR.getId("id", "srv1"));
		assertEquals(R.drawable.bg_edittext, fakeR.getId("drawable", "bg_edittext"));
		assertEquals(R.xml.config, fakeR.getId("xml", "config"));
	}

	@Test
	public void pushStartsOnCreateAndBaiduOnlyUntilBound() {
		launch();
		// Index 1 is read because another JPushInterface line is logged before init.
		assertEquals("init com.talvoria.i6", ShadowLog.getLogsForTag("JPushInterface").get(1).msg);
		// startWork is logged with login type 0 and the api_key meta-data value, which
		// getMetaValue also returns. A key that isn't there gives null.
		assertEquals("startWork 0 placeholder-api-key", ShadowLog.getLogsForTag("PushManager").get(0).msg);
		assertEquals("placeholder-api-key", netcall.getMetaValue(context, "api_key"));
		assertNull(netcall.getMetaValue(context, "no_such_key"));

		ShadowLog.reset();
		// Once bind_flag is stored in the default preferences, a new launch no longer calls
		// PushManager.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bind_flag", "ok").commit();
		launch();
		assertTrue(ShadowLog.getLogsForTag("PushManager").isEmpty());
	}

	@Test
	public void resumeKeepsAPendingCropOnlyOnce() {
		storeVersion();
		ActivityController<netcall> controller = launch();
		assertEquals(1, State.getInstance().flag);
		CordovaWebView webView = webView(controller.get());

		// Starting a crop intent for a result and then pausing sets flag to -1. The first resume
		// after that keeps otherActivityRunning true, and the next pause and resume clears it.
		controller.get().startActivityForResult(new CordovaPlugin(), new Intent("com.android.camera.action.CROP"), 2);
		controller.pause();
		assertEquals(-1, State.getInstance().flag);
		controller.resume();
		assertTrue(webView.otherActivityRunning);
		controller.pause().resume();
		assertFalse(webView.otherActivityRunning);

		// Any other intent gets no such treatment: one pause and resume leaves
		// otherActivityRunning false.
		controller.get().startActivityForResult(new CordovaPlugin(), new Intent(Intent.ACTION_VIEW), 2);
		controller.pause().resume();
		assertFalse(webView.otherActivityRunning);
	}

	/**
	 * Calls the Server plugin's setServer through the JavaScript bridge, as the page would,
	 * passing the server URL and a user name as a JSON array. cb1 is the callback id.
	 */
	private void signIn(Activity activity, String user) throws Exception {
		CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) shadowOf(webView(activity)).getJavascriptInterface(CordovaWebView.BRIDGE);
		bridge.exec("Server", "setServer", "cb1", "[\"" + server.getURL() + "\",\"" + user + "\"]");
	}

	@Test
	public void stopAndDestroyCloseTheServerSession() throws Exception {
		storeVersion();
		server = new I6Server(0, Paths.get("stubs/server-data.json"));
		ActivityController<netcall> controller = launch();
		signIn(controller.get(), "wang li");
		controller.pause().stop();
		// Stop closes the session in the background, so the test waits for disconnectedSuccess to
		// become 1 in the Cordova preferences.
		Await.until(() -> "1".equals(context.getSharedPreferences(JSConfigInfo.PREFERENCES, 0).getString("disconnectedSuccess", null)));
		controller.destroy();
		// Destroy closes the session again, so the server records two closes, the second one for
		// the signed-in user.
		Await.until(() -> server.getClosedSessions().size() == 2);
		assertEquals("wang li", server.getClosedSessions().get(1));
	}

	@Test
	public void noSessionCloseWithoutUserOrWithAnotherActivityInFront() throws Exception {
		storeVersion();
		server = new I6Server(0, Paths.get("stubs/server-data.json"));
		ActivityController<netcall> controller = launch();
		signIn(controller.get(), "");
		// With an empty user name, stop and destroy must send no close.
		controller.pause().stop().destroy();

		controller = launch();
		signIn(controller.get(), "li");
		// For the second launch, an activity is started for a result, so another screen is in
		// front. Across stop and destroy, only one close reaches the server.
		controller.get().startActivityForResult(new CordovaPlugin(), new Intent(Intent.ACTION_VIEW), 2);
		controller.pause().stop();
		controller.destroy();
		Await.until(() -> server.getClosedSessions().size() == 1);
		// The wait gives any extra close time to arrive before the list is compared.
		Thread.sleep(200);
		assertEquals("[li]", server.getClosedSessions().toString());
	}
}
