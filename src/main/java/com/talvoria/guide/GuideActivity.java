package com.talvoria.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talvoria.i6.R;

/**
 * The guide that netcall shows on first start and after a version change. Its button returns
 * RESULT_OK with status "guide", which makes netcall load its start page.
 */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_activity);
		findViewById(R.id.tvInNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("status", "guide");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
