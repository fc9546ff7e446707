/*
 * Shows the first-run guide. When the user presses the enter button or the back key, it records
 * that the guide has been seen and replaces itself with ActivityMain.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.o2o.community.ht.custom.R;

/**
 * 首次运行的引导页，离开后不再显示
 */
public class ActivityGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.btn_guide_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMain();
			}
		});
	}

	@Override
	public void onBackPressed() {
		enterMain();
	}

	private void enterMain() {
		// Clearing this flag makes later launches skip the guide; the back key is routed here too,
		// so leaving by back also counts as seen.
		PreferenceUtils.putBoolean(this, "isShowGuidePage", false);
		startActivity(new Intent(this, ActivityMain.class));
		finish();
	}
}
