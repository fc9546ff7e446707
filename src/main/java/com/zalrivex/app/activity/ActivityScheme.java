/*
 * Takes the myurl query parameter from the launching URI, passes it to ActivityNavigate as the url
 * extra, then closes itself.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrivex.o2o.community.ht.custom.R;

public class ActivityScheme extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheme);
		// The launching intent must carry a data URI here.
		Uri uri = this.getIntent().getData();
        String myurl = uri.getQueryParameter("myurl");
        System.out.println("myurl"+myurl);
        Intent intent = new Intent(this,ActivityNavigate.class);
        intent.putExtra("url", myurl);
        this.startActivity(intent);
        
        this.finish();
	}	
}
