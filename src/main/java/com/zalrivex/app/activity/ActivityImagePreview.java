/*
 * Shows a downsampled preview of the picture whose path is held in UploadImageObject.Instance,
 * then reports the user's choice back to the caller. onCreate reads the file's size, picks a
 * sample size from the screen size, then decodes and displays the picture. Tapping accept sets
 * RESULT_OK, any other tap sets RESULT_CANCELED, and both finish the screen. The bitmap stays in
 * bm until onDestroy recycles it, and GetLocalOrNetBitmap separately reads a local file fully into
 * memory and decodes it.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.zalrivex.app.bean.UploadImageObject;
import com.zalrivex.o2o.community.ht.custom.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ActivityImagePreview extends Activity implements
		View.OnClickListener {
	ImageView imgAccept;
	ImageView imgDelete;
	ImageView imgShow;

	Bitmap bm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_imagepreview);

		imgAccept = (ImageView) super.findViewById(R.id.imgAccept);
		imgAccept.setOnClickListener(this);

		imgDelete = (ImageView) super.findViewById(R.id.imgDelete);
		imgDelete.setOnClickListener(this);

		imgShow = (ImageView) super.findViewById(R.id.imgShow);
		
		String picPath = UploadImageObject.Instance.picPath;

		int imageHeight = 0;
		int imageWidth = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating any pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, opts);
		imageHeight = opts.outHeight;
		imageWidth = opts.outWidth;

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		int imgViewHeight = wm.getDefaultDisplay().getHeight() - 56;
		int imgViewWidth = wm.getDefaultDisplay().getWidth();

		// Integer division truncates before doubling: a 3000-pixel-wide image on a 1080-wide view
		// gives 3000/1080=2, then 4, while any image narrower than the view gives 0.
		int scaleX = imageWidth / imgViewWidth * 2;
		int scaleY = imageHeight / imgViewHeight * 2;

		// Takes the larger of the two factors, and stays at 1 when both are 0.
		int scale = 1;
		if (scaleX >= scaleY && scaleX >= 1) {
			scale = scaleX;
		}
		if (scaleX < scaleY && scaleY >= 1) {
			scale = scaleY;
		}

		opts.inJustDecodeBounds = false;
		// The decoder rounds inSampleSize down to a power of two.
		opts.inSampleSize = scale;
		bm = BitmapFactory.decodeFile(picPath, opts);

		imgShow.setImageBitmap(bm);
	}

	public static Bitmap GetLocalOrNetBitmap(String url,int imageWidth, int imageHeight)
	{
		Bitmap bitmap = null;
		// The pixel count also serves as the size of both stream buffers, so it must be positive.
		int bufferSize = imageWidth*imageHeight;
		// Prefixing file:/ treats the argument as a local file path.
		String fileUrl = "file:/" + url;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new URL(fileUrl).openStream(), bufferSize);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out, bufferSize);
			copy(in, bos, bufferSize);
			bos.flush();
			byte[] data = out.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);			

		} catch (IOException e) {
			// On a read failure the error is logged and null is returned.
			Log.e("zalrivex",e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("zalrivex",e.getMessage());
				}
			}
		}
		return bitmap;
	}
			
	private static void copy(InputStream in, OutputStream out, int bufferSize)throws IOException {				
		byte[] b = new byte[bufferSize];
		int read = 0;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}	

	@Override
	public void onClick(View v) {
		// Any view other than accept, including delete, yields RESULT_CANCELED before finishing.
		switch (v.getId()) {
		case R.id.imgDelete: {
			this.setResult(RESULT_CANCELED);
		}
			break;
		case R.id.imgAccept: {
			this.setResult(RESULT_OK);
		}
			break;
		default:
			this.setResult(RESULT_CANCELED);
			break;
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		// Recycling frees the preview's pixel memory, and the null check covers a failed decode.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
