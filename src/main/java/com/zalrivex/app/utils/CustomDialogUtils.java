/*
 * Builds and shows the app's modal dialogs: a spinning loading indicator, update notices, a call
 * confirmation, a gallery-or-camera picker and an error notice that closes its activity. Each
 * method inflates a layout, fills in texts and button handlers, mostly shows the dialog itself,
 * and returns it so the caller can dismiss it later. Four of them reuse the dialog_update layout,
 * changing the title, button labels and button visibility per use.
 */
package com.zalrivex.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.helper.UpdateAppVersion;
import com.zalrivex.o2o.community.ht.custom.R;

public class CustomDialogUtils {
	/**
	 * Only the exact string "true" for flag leaves the dialog unshown for the caller to show
	 * later; any other value, including null, shows it at once.
	 */
	public static Dialog getDialog(final Context context, String flag) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		View view = View.inflate(context, R.layout.dialog_loading, null);
		ImageView iv_loading = (ImageView) view.findViewById(R.id.iv_loading);
		// Rotates from 360 to 0 degrees about the image centre, so it turns counter-clockwise at
		// constant speed, one turn per 400 ms, repeating forever.
		RotateAnimation animation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(400);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		dialog.setContentView(view);
		if("true".equals(flag)) {
			
		} else {
			dialog.show();
		}
		iv_loading.startAnimation(animation);
		// This later call sets the final value, so touches outside do not close the loading
		// dialog; the back key can still cancel it because the dialog stays cancelable.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	//版本更新
	public static Dialog getUpdateDialog(final Context context, String updateDesc) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View view = View.inflate(context, R.layout.dialog_update, null);
		TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
		Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		tv_update.setText(updateDesc);
		tv_update.setTextColor(Color.BLACK);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm starts the update check through UpdateAppVersion and then closes the
				// dialog; cancel only closes it.
				UpdateAppVersion mUpdateAppVersion = new UpdateAppVersion(context);
				mUpdateAppVersion.checkUpdateInfo();
				dialog.dismiss();
			}
		});
		dialog.show();
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	public static Dialog getNewDialog(final Context context) {
		String update = context.getResources().getString(R.string.update_description);
		Dialog dialogs;
		// With an empty update_description resource no dialog is built and null is returned, so
		// callers must check the result before using it.
		if(TextUtils.isEmpty(update)){
			dialogs = null;
		} else {
			dialogs = new Dialog(context, R.style.dialog);
			View view = View.inflate(context, R.layout.dialog_update, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
			Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_cancel.setVisibility(View.GONE);
			btn_confirm.setText("知道了");
			tv_title.setText("版本升级");
			tv_update.setText(update);
			tv_update.setTextColor(Color.BLACK);
			dialogs.setContentView(view);
			dialogs.setCanceledOnTouchOutside(false);
			final Dialog dialog = dialogs;
			btn_confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acknowledging stores isNew as false in preferences before closing.
					PreferenceUtils.putBoolean(context, "isNew", false);
					dialog.dismiss();
				}
			});
			dialogs.show();
		}
		return dialogs;
	}
	
	//拨号
	public static Dialog getCallPhoneDialog(final Context context, final String phone) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View view = View.inflate(context, R.layout.dialog_update, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
		Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		tv_title.setText("温馨提示");
		tv_update.setText("当前号码："+phone);
		btn_confirm.setText("拨号");
		btn_cancel.setText("取消");
		tv_update.setTextColor(Color.BLACK);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// ACTION_CALL places the call directly, without the dialer step, and needs the
				// CALL_PHONE permission; the dialog is dismissed first.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
				context.startActivity(intent);
			}
		});
		dialog.show();
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	//拍照窗口
	public static Dialog getUploadPictureDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		View view = View.inflate(activity, R.layout.media_custom, null);
		Button btn_photo = (Button) view.findViewById(R.id.btn_photo);
		Button btn_picture = (Button) view.findViewById(R.id.btn_picture);

		// btn_photo is labelled as the album and opens the gallery, while btn_picture is labelled
		// as the camera and takes a photo.
		btn_photo.setText("相册");
		btn_photo.setTextColor(Color.BLACK);
		btn_picture.setText("拍照");
		btn_picture.setTextColor(Color.BLACK);
		dialog.setContentView(view);

		dialog.setCanceledOnTouchOutside(false);
		btn_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MyConst.SelectGalleryImage(activity);
			}
		});
		dialog.show();

		btn_picture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//在这里检查需要动态声明的权限
				if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},Constants.REQUEST_CAMMER_CODE);
				}
				else
					MyConst.SelectImageFromCamery(activity);
			}
		});
		return dialog;
	}

	//系统初始化错误对话窗
	public static Dialog getSystemInitErrorDialog(final Activity context, final String mes) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View view = View.inflate(context, R.layout.dialog_update, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
		Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		tv_title.setText("温馨提示");
		tv_update.setText(mes);
		tv_update.setTextSize(18.0f);
		tv_update.setTextColor(Color.RED);
		btn_confirm.setText("确定");
		btn_cancel.setVisibility(View.GONE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Confirm closes the dialog and finishes the hosting activity, which is why this
				// method takes an Activity rather than a Context.
				context.finish();
			}
		});
		dialog.show();
		return dialog;
	}

}
