/*
 * Shows a bottom share panel: a three-column grid of share targets over a translucent backdrop.
 * The constructor decides which targets appear by checking each target's config string resource.
 * It stores the chosen indexes, which point into the parallel images and names arrays, and the
 * adapter reads them to draw each cell. Clicks go to the caller's listener, and a tap released
 * above the panel dismisses the window.
 */
package com.zalrivex.app.customview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.o2o.community.ht.custom.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 分享界面Popup
 * 
 * */
public class SelectPicPopupWindow extends PopupWindow {
	
	private View view;
	Activity context;
	
	//分享对象
	public ShareObject so;
	
	/**
	 * Positions 0 to 5 line up with names and with the indexes added to shareItemList.
	 */
	int[] images = new int[] { 
            R.drawable.wechat_friend,
            R.drawable.wechat_moment,
            R.drawable.shareqq,
            R.drawable.qzone,
            R.drawable.share_sms,
            R.drawable.copy_link
             };
	
	int[] names = new int[] {
			R.string.share_name_wx,
            R.string.share_name_wx_pyq,
            R.string.share_name_qq,
            R.string.share_name_qq_zone,
            R.string.share_name_sms,
            R.string.share_name_url
             };
	/**
	 * Grid position to index into images and names, kept in the fixed order above.
	 */
	List<Integer> shareItemList = new ArrayList<Integer>();
	
	public SelectPicPopupWindow(Activity context,AdapterView.OnItemClickListener itemsOnClick) {
		super(context);
		this.context=context;
		
		view = View.inflate(context, R.layout.share_auto_add, null);
		LinearLayout addview = (LinearLayout) view.findViewById(R.id.pop_layout);
		
		// A target appears only when its config string is non-empty. For example, with only
		// share_key_wx and share_key_sms set, the list is [0, 4] and the grid has two cells.
		if(isConfig(R.string.share_key_wx))shareItemList.add(0);
		if(isConfig(R.string.share_key_wx_pyq))shareItemList.add(1);
		if(isConfig(R.string.share_key_qq))shareItemList.add(2);
		if(isConfig(R.string.share_key_qq_zone))shareItemList.add(3);
		if(isConfig(R.string.share_key_sms))shareItemList.add(4);
		if(isConfig(R.string.share_key_url))shareItemList.add(5);
		
		// 添加布局
		GridView gridView=new GridView(context);
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setNumColumns(3);
		MyAdapter adapter=new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemsOnClick);
		addview.addView(gridView);
		
        // 设置SelectPicPopupWindow的View
        this.setContentView(view);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 设置SelectPicPopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置SelectPicPopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
        
        
        // view添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The panel's top edge, in the root view's coordinates, separates the backdrop
                // from the panel.
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release above that edge dismisses; returning true consumes every
                    // touch on the root view.
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
	}

    /**
     * True when the string resource resId is non-empty in the current resources.
     */
    private boolean isConfig(int resId) {
    	if(TextUtils.isEmpty(context.getResources().getString(resId)))return false;
    	else return true;
	}

	class MyAdapter extends BaseAdapter{
		 
		  
        @Override  
        public int getCount() {  
            return shareItemList.size();  
        }  
  
        @Override  
        public Object getItem(int position) {  
            // No item object is offered; a cell is told apart by its view id instead.
            return null;  
        }  
  
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
        	 View view = View.inflate(context, R.layout.grid_share_item, null);
        	 Integer index = shareItemList.get(position);
        	 // The cell id is set to the target's drawable id. The click listener can then
        	 // identify the target by view id rather than by grid position, which shifts when
        	 // targets are left out.
        	 view.setId(images[index]);
             ImageView iv_picture = (ImageView) view.findViewById(R.id.iv_picture);
             iv_picture.setImageResource(images[index]);
             TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
             tv_name.setText(names[index]);
             return view;  
        }  
    } 

}
