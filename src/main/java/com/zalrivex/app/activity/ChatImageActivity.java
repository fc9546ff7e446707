/*
 * Shows one image with no title bar. The layout and view ids are looked up by name through
 * getIdentifierByStr, and the imagePath extra is loaded into the ImageView by BitmapUtils unless
 * it is null or empty.
 */
package com.zalrivex.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.zalrivex.app.activity.base.BaseActivity;

public class ChatImageActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIdentifierByStr("activity_chat_image", "layout"));
		
		ImageView iv_chatimage =  (ImageView) findViewById(getIdentifierByStr("iv_chat_image", "id"));
		String imagePath = getIntent().getStringExtra("imagePath");
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		if (!TextUtils.isEmpty(imagePath)) {
			bitmapUtils.display(iv_chatimage, imagePath); 
		}
	}

}
