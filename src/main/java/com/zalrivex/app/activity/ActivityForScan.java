/*
 * Takes a photo with the system camera into a fixed temp file, decodes a QR code from it with
 * ZXing, and returns the text as the scanCode extra with RESULT_OK. The title and the optional
 * header colour come from the launching intent. The capture button first checks the camera
 * permission. takePicture then runs either directly or from onRequestPermissionsResult once the
 * permission is granted, and onActivityResult decodes the file the camera wrote. If no code is
 * found the activity stays open so the user can shoot again.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.o2o.community.ht.custom.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码扫描：用系统相机拍照，识别照片中的二维码，以scanCode返回识别出的文字
 */
public class ActivityForScan extends Activity {
	private File picFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_for_scan);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_scan_title)).setText(intent.getStringExtra("title"));
		String headerColor = intent.getStringExtra("headerColor");
		if (!TextUtils.isEmpty(headerColor)) {
			findViewById(R.id.rl_scan_header).setBackgroundColor(Color.parseColor(headerColor));
		}
		// The same scan.jpg in the temp directory is reused for every shot, so each capture
		// overwrites the previous one.
		picFile = new File(MyConst.GetLocalPath(this, MyConst.TempPath, "scan.jpg"));

		findViewById(R.id.tv_scan_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_scan_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission the picture is deferred: the answer to the request comes
				// back in onRequestPermissionsResult, which starts the camera only if the
				// permission was granted.
				if (ContextCompat.checkSelfPermission(ActivityForScan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(ActivityForScan.this, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMMER_CODE);
				} else {
					takePicture();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or cancelled request, which has empty grantResults, does nothing and leaves the
		// user on the screen to press the button again.
		if (requestCode == Constants.REQUEST_CAMMER_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePicture();
		}
	}

	private void takePicture() {
		// The camera app writes to the path given in EXTRA_OUTPUT, so the parent directory must
		// exist first.
		picFile.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
		startActivityForResult(intent, Constants.REQUEST_ASK_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result intent is not read; the photo is taken from picFile, where EXTRA_OUTPUT told
		// the camera to save it.
		if (requestCode == Constants.REQUEST_ASK_CAMERA && resultCode == RESULT_OK) {
			String code = decodeQRCode(picFile.getAbsolutePath());
			if (code == null) {
				MyConst.showToast(this, "未识别到二维码，请重新拍摄");
			} else {
				Intent intent = new Intent();
				intent.putExtra("scanCode", code);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		// Passed on to the superclass for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 识别图片中的二维码，识别不出时返回null */
	private String decodeQRCode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, without pixels, to choose a sample factor.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// Doubles scale until the longer side fits within 1200 pixels. For 4000x3000, 4000/1 and
		// 4000/2=2000 both exceed 1200, but 4000/4=1000 does not, so scale is 4 and the bitmap
		// decodes to about 1000x750. Because of integer division, a side of 2401 with scale 2
		// gives 1200 and stops the loop.
		while (Math.max(opts.outWidth, opts.outHeight) / scale > 1200) {
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		// A missing or unreadable file yields null here, and the method returns null just as it
		// does when no code is found.
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null) {
			return null;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		int[] pixels = new int[width * height];
		// The ARGB pixels are copied into an array so the bitmap can be recycled at once;
		// RGBLuminanceSource works from this array.
		bm.getPixels(pixels, 0, width, 0, 0, width, height);
		bm.recycle();

		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// TRY_HARDER spends more time searching the photo for a code; CHARACTER_SET makes the
		// payload decode as UTF-8.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			// HybridBinarizer turns luminance into black and white using local thresholds. decode
			// throws when no readable QR code is present, and the catch turns that into null.
			Result result = new QRCodeReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (Exception e) {
			Log.e("zalrivex", "二维码识别失败：" + e);
			return null;
		}
	}
}
