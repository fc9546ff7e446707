/*
 * Supplies the activity_navigate layout id to BaseSetupActivity via loadViewId.
 */
package com.zalrivex.app.activity;

import com.zalrivex.o2o.community.ht.custom.R;

public class ActivityNavigate extends BaseSetupActivity {
	@Override
	public int loadViewId() {
		return R.layout.activity_navigate;
	}
}
