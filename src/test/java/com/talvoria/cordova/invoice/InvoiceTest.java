/*
 * Tests the plug-in entry and the capture screen under Robolectric. A bridge call through
 * netcall's web view opens MainActivity, which then goes through the camera round trip, QR reading
 * and hand-over to the check screen. photo writes synthetic camera pictures, and the nested
 * provider answers calls to the media store authority. extras gives the plug-in's extras, which
 * CheckActivityTest also reuses.
 */
package com.talvoria.cordova.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvoria.i6.netcall;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
	/**
	 * CheckActivityTest's prefill assertions show this text's third to sixth fields becoming code
	 * 3300182130, number 12345678, amount 100.00 and date 20190305.
	 */
	static final String QR = "01,04,3300182130,12345678,100.00,20190305,12345678901234567890,A1B2";

	/** Writes a picture holding the QR code qr (none when qr is null), as the camera would. */
	static File photo(File file, String qr) throws Exception {
		// A 400×300 white picture; its width of 400 is what the keyboard test's fitted scale
		// divides by.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		if (qr != null) {
			// The 250×250 matrix is copied pixel by pixel at offset (20, 20), so the code fits
			// inside the picture.
			BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 250, 250);
			for (int y = 0; y < 250; y++) {
				for (int x = 0; x < 250; x++) {
					bitmap.setPixel(x + 20, y + 20, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
				}
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless and ignores the quality value; BitmapFactory reads the content, not the
		// file name's extension.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The device's media store, which scans a camera's output file before the camera app starts. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Registered under the authority "media" so that resolver calls to that authority reach
		 * this class.
		 */
		public static void register() {
			ProviderInfo info = new ProviderInfo();
			info.authority = "media";
			Robolectric.buildContentProvider(MediaStore.class).create(info);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method gets the same answer: arg wrapped as a file Uri under EXTRA_STREAM.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void registerMediaStore() {
		// Robolectric gives each test a fresh application, so the provider is registered again
		// before every test.
		MediaStore.register();
	}

	static Bundle extras() {
		Bundle bundle = new Bundle();
		// CheckActivityTest replaces this URL with its test server's.
		bundle.putString("productURL", "http://127.0.0.1:1");
		bundle.putString("operatorName", "张伟");
		bundle.putString("operatorCode", "op01");
		bundle.putString("enterpriseNo", "E01");
		bundle.putString("productName", "i6");
		return bundle;
	}

	@Test
	public void invoiceInputOpensTheCaptureScreenWithItsExtras() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before setup(), so the preference is already in place when netcall's onCreate
		// runs.
		context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE).edit().putString("version", "1").commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, netcall.class);
		netcall activity = Robolectric.buildActivity(netcall.class, launcher).setup().get();
		CordovaWebView webView = (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The JavaScript bridge object, so plug-in calls can be made the way the page makes them.
		CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) shadowOf(webView).getJavascriptInterface(CordovaWebView.BRIDGE);

		// An unknown action starts nothing, and the callback reports false.
		bridge.exec("Invoice", "other", "cb1", "[]");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"cb1\",false"));

		// The five arguments become the productURL, operatorName, operatorCode, enterpriseNo and
		// productName extras, which are checked against extras() below.
		bridge.exec("Invoice", "invoiceInput", "cb2", "[\"http://127.0.0.1:1\",\"张伟\",\"op01\",\"E01\",\"i6\"]");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		for (String key : extras().keySet()) {
			assertEquals(extras().getString(key), started.intent.getStringExtra(key));
		}
		// The web view records that another activity is in front while capture runs.
		assertTrue(webView.otherActivityRunning);
		// RESULT_OK from the capture screen reaches the page as a true callback for cb2.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"cb2\",true"));
	}

	@Test
	public void capturedPhotoOpensTheCheckScreenWithItsQRCode() throws Exception {
		// setup() runs onCreate, which at once asks the camera for a photo.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtras(extras())).setup();
		MainActivity activity = controller.get();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The photo is written where the camera intent asked, which is the file MainActivity later
		// reads.
		File file = new File(((Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		photo(file, QR);
		// Null data is enough, because the result is read from the file and not from the returned
		// intent.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), check.getStringExtra("path"));
		assertEquals(QR, check.getStringExtra("qrString"));
		assertTrue(new JSONObject(check.getStringExtra("result")).has("_增值税发票"));
		// productName comes through because MainActivity copies its launch extras onto the check
		// intent.
		assertEquals("i6", check.getStringExtra("productName"));

		// 再录一张 brings the screen back: a new photo, this time without a code.
		controller.newIntent(new Intent().putExtra("productURL", "http://127.0.0.1:1").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// onNewIntent does not call setIntent, so getIntent still returns the first intent and
		// productName stays, even though the new intent lacks it.
		camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A white picture without a code gives no qrString extra.
		photo(file, null);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		check = shadowOf(activity).getNextStartedActivity();
		assertFalse(check.hasExtra("qrString"));
		assertEquals("i6", check.getStringExtra("productName"));

		// The broadcast is delivered on the main looper, so the looper is idled before checking.
		activity.sendBroadcast(new Intent("com.talvoria.invoice.CloseReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void cancelledPhotoClosesTheCaptureScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtras(extras())).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled camera result finishes the screen without starting the check screen.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
