/*
 * Provides a loading dialog that spins an image from the dialog_loading layout while it is shown.
 */
package com.zalrivex.app.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zalrivex.o2o.community.ht.custom.R;

public class MyProgressDialog extends Dialog {
	private ImageView iv_loading;
	private RotateAnimation animation;
	
	public MyProgressDialog(Context context) {
		super(context); 
	}

	public MyProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);     
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}   

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setCanceledOnTouchOutside(true);
		View view = View.inflate(getContext(), R.layout.dialog_loading, null);
		iv_loading = (ImageView) view.findViewById(R.id.iv_loading);  
		// Turns from 360° down to 0° around the image centre, so it spins counter-clockwise, one
		// turn per 400 ms, at constant speed and without end.
		animation = new RotateAnimation(360f, 0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(400);
		animation.setRepeatCount(Animation.INFINITE);
		setContentView(view);
		// This later call overrides the earlier true, so a touch outside does not cancel the
		// dialog.
		setCanceledOnTouchOutside(false);
	}   

	public void show() {
		// Dialog.show() runs onCreate on the first show, so the view and animation exist by the
		// check below.
		super.show();
		if(animation!=null && iv_loading!=null){
			iv_loading.startAnimation(animation);
		}
	}     

	public void dismiss() {
		super.dismiss();
		if(animation!=null && iv_loading!=null){
			if(animation.hasStarted()){
				iv_loading.clearAnimation();
			}
		}
	}
}
