/*
 * Shows emoji faces that are stored as PNG assets. prase finds bracketed tokens in text and covers
 * each one whose asset decodes with an ImageSpan sized to the text. viewPagerItem builds one grid
 * page of faces; a click inserts the matching token, already rendered as an image, at the EditText
 * cursor. initStaticFaces supplies the file names, and getPagerCount uses the same columns*rows
 * page size as viewPagerItem.
 */
package com.zalrivex.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 图片在assets/face/png/下, 输入框和消息里是"[文件名]"(如f001.png -> [f001])
 */
public class ExpressionUtil {
	private static final String FACE_DIR = "face/png";
	/**
	 * Only lowercase letters, digits and underscores match between the brackets, so a face file
	 * named otherwise is inserted but its token stays plain text.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[([a-z0-9_]+)\\]");

	/**
	 * 把文本里的表情字符换成图片, 图片大小为TextView的字号
	 */
	public static SpannableStringBuilder prase(Context context, TextView textView, String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		// getTextSize is in pixels, so each face becomes a square as tall as the font, e.g. 42 px
		// for a 14sp font at scale 3.
		int size = (int) textView.getTextSize();
		Matcher matcher = FACE_PATTERN.matcher(content);
		while (matcher.find()) {
			Bitmap bitmap = getFace(context, matcher.group(1) + ".png");
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
				sb.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sb;
	}

	/**
	 * 所有表情的文件名
	 */
	public static List<String> initStaticFaces(Context context) {
		try {
			return new ArrayList<String>(Arrays.asList(context.getAssets().list(FACE_DIR)));
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	/**
	 * 表情页数, 每页columns*rows个
	 */
	public static int getPagerCount(int listSize, int columns, int rows) {
		int pageSize = columns * rows;
		// Ceiling division: 50 faces at 7 columns by 3 rows (21 per page) give 2 full pages plus 8
		// left over, so 3 pages. columns and rows must be positive, or this divides by zero.
		return listSize % pageSize == 0 ? listSize / pageSize : listSize / pageSize + 1;
	}

	/**
	 * 第position页的表情GridView, 点击表情在输入框光标处插入
	 */
	public static View viewPagerItem(final Context context, int position, List<String> staticFacesList,
			int columns, int rows, final EditText editText) {
		GridView gridView = (GridView) View.inflate(context,
				context.getResources().getIdentifier("face_gridview", "layout", context.getPackageName()), null);
		gridView.setNumColumns(columns);
		int pageSize = columns * rows;
		// Page position covers indices position*pageSize up to the smaller of the next page start
		// and the list size: with 50 faces and 21 per page, page 2 holds indices 42 to 49. subList
		// is a view, so the backing list must not change size while the page is shown.
		final List<String> subList = staticFacesList.subList(position * pageSize,
				Math.min((position + 1) * pageSize, staticFacesList.size()));
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return subList.size();
			}

			@Override
			public Object getItem(int position) {
				return subList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
				imageView.setPadding(8, 8, 8, 8);
				imageView.setAdjustViewBounds(true);
				imageView.setImageBitmap(getFace(context, subList.get(position)));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = subList.get(position);
				String face = "[" + name.substring(0, name.lastIndexOf(".")) + "]";
				// getSelectionStart is -1 when the field has no cursor, and the face then goes at
				// the start of the text.
				int index = Math.max(editText.getSelectionStart(), 0);
				// The token is passed through prase with the EditText itself, so the field shows
				// an image at its own text size while its text stays the bracketed token.
				editText.getText().insert(index, prase(context, editText, face));
			}
		});
		return gridView;
	}

	/**
	 * A missing asset returns null instead of throwing: prase then leaves the token as text, and
	 * the grid cell shows no image.
	 */
	private static Bitmap getFace(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(FACE_DIR + "/" + fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
