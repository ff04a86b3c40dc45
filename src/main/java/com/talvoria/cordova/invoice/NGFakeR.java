package com.talvoria.cordova.invoice;

import android.content.Context;

import com.talvoria.cordova.picture.FakeR;

/**
 * The invoice screens' name for FakeR: looks up the app's resource ids by name.
 */
public class NGFakeR extends FakeR {
	public NGFakeR(Context context) {
		super(context);
	}
}
