package com.talvoria.cordova.invoice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Collections;

import ocr.engine.InvoiceRecognizer;

/**
 * The capture screen that the Invoice plug-in opens: it has the camera app take a photo of the
 * invoice, reads the invoice's QR code, has the photo recognised and opens the check screen.
 */
public class MainActivity extends Activity {
	private static final int TAKE_PHOTO = 1;
	private File photo;

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The close broadcast comes only after a saved invoice: the plug-in's caller hears success.
			MainActivity.this.setResult(RESULT_OK, new Intent());
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(closeReceiver, new IntentFilter("com.talvoria.invoice.CloseReceiver"));
		photo = new File(getExternalFilesDir(null), "invoice.jpg");
		takePhoto();
	}

	// 再录一张 brings this screen back with CLEAR_TOP; its extras, productName among them, stay.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		takePhoto();
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TAKE_PHOTO) {
			return;
		}
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		Intent intent = new Intent(this, CheckActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra("path", photo.getAbsolutePath());
		try {
			intent.putExtra("result", InvoiceRecognizer.recognize(photo));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String qrString = readQRCode(photo);
		if (qrString != null) {
			intent.putExtra("qrString", qrString);
		}
		startActivity(intent);
	}

	/** The text of the photo's QR code, or null when none is found. */
	private String readQRCode(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			return new QRCodeReader().decode(binaryBitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
}
