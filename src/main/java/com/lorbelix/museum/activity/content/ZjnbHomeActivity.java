/*
 * Loads a list of categories with the ZJNB action and shows each one as a framed image page in a
 * ViewPager, with a dot indicator. initView sizes the top image, the square frame and the pager's
 * top margin from the screen width, and stores the frame size for the adapter. loadData's callback
 * appends the parsed beans to _dataList and calls reloadUI, which installs a new adapter over that
 * list. Tapping a page's frame opens a web page for that category's id, and onPageSelected keeps
 * the indicator on the current page.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.component.AlexPageIndicatorView;
import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.CategoryBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ImageLoaderUtil;
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 走进南博
 */
public class ZjnbHomeActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	private ViewPager						_viewPager;
	private AlexPageIndicatorView			_pageIndicatorView;
	private ArrayList<CategoryBean>			_dataList = new ArrayList<CategoryBean>();
	private int								_frameWidth;
	private int								_frameHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_zjnb);
		
		setTitle("走进南博");
		showGeneralBackground();		
		enableReturnButton();
		
		initView();
		loadData();
	}	
	
	private void initView()
	{		
		_viewPager = (ViewPager)findViewById(R.id.viewPager);
		_pageIndicatorView = (AlexPageIndicatorView)findViewById(R.id.pageIndicatorView);
		
		// The pager and indicator stay hidden until reloadUI has data to show.
		_viewPager.setVisibility(View.INVISIBLE);
		_pageIndicatorView.setVisibility(View.INVISIBLE);
		_pageIndicatorView.setItemRadius(MyUtils.dip2px(this, 5.0f));
		_pageIndicatorView.setColor(0xffb8b5b0, 0xffa47f55);

		_viewPager.setOnPageChangeListener(this);
		
		ImageView imgView = (ImageView)findViewById(R.id.topImageView);
		int screenWidth = MyUtils.getScreenWidth(this);
		int topImgWidth = screenWidth;
		// The top image spans the full screen width. Its height comes from MyUtils.scale_height
		// with 750 and 664, and that height later sets the pager's top margin.
		int topImgHeight = MyUtils.scale_height(750, 664, topImgWidth);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)imgView.getLayoutParams();
		rlp.width = topImgWidth;
		rlp.height = topImgHeight;
		
		// 内部frame的宽度高度
		int frameWidth = MyUtils.scale_size(750, 500, screenWidth);
		// The frame is square, so each page uses one value for both width and height.
		int frameHeight = frameWidth;
		_frameWidth = frameWidth;
		_frameHeight = frameHeight;
		int topMargin = MyUtils.scale_size(664, 495, topImgHeight);
		RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)_viewPager.getLayoutParams();
		rlp1.topMargin = topMargin;
		rlp1.height = frameHeight;
	}
	
	private void loadData()
	{
		showLoading("加载中");
		WAPI.makeHttpRequest(Action.ZJNB, "", new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object data) {
				if (result.getError() == RetError.NONE) 
				{
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						
						if (!root.has("d")) {
							// A missing "d" array or a parse exception re-enters onFinished with
							// API_INTERFACE, so every failure ends in the toast branch.
							onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
						}
						else {
							JSONArray listObj = root.getJSONArray("d");
							if (listObj == null) {
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
							} else {
								// 数据
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<CategoryBean>>(){}.getType();
								List<CategoryBean> list = gson.fromJson(listObj.toString(), type);
								if (list != null) {
									// Beans are appended and do not replace earlier ones; loadData
									// runs once, from onCreate.
									_dataList.addAll(list);
								}
								// 刷新数据
								reloadUI();
								stopLoading();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				}
				else {
					stopLoading();
					ToastUtil.showToast(result.getErrorMessage());
				}
			}
		});
	}
	
	private void reloadUI()
	{
		MyPageAdapter adapter = new MyPageAdapter(this);
		_viewPager.setAdapter(adapter);
		_viewPager.setVisibility(View.VISIBLE);
		// With one page or none the indicator stays hidden, while the pager is shown even when the
		// list is empty.
		if (_dataList.size() > 1) {
			_pageIndicatorView.setItemCount(_dataList.size());
			_pageIndicatorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
	}
	
	private class MyPageAdapter extends PagerAdapter 
	{
		private Context _context = null;
		private ArrayList<View> _viewList = new ArrayList<View>();

		public MyPageAdapter(Context context) {
			_context = context;
		}

		@Override
		public int getCount() {
			return _dataList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			CategoryBean bean = _dataList.get(position);
			// This inset is applied on each side so the photo sits inside the frame image. The
			// photo's size is the frame size minus twice this offset.
			int offset = MyUtils.scale_size(500, 15, _frameWidth);
			
			RelativeLayout rl = (RelativeLayout)LayoutInflater.from(_context).inflate(R.layout.layout_zjnb_page_item, null, false);
			ImageView imgView = (ImageView)rl.findViewById(R.id.imgView);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)imgView.getLayoutParams();
			rlp.width = _frameWidth - offset*2;
			rlp.height = _frameHeight - offset*2;
			ImageLoaderUtil.display(bean.getImage(), imgView, R.drawable.ph_general_large);
			ImageView imgView1 = (ImageView)rl.findViewById(R.id.frameImgView);
			// The position is stored on the frame view so the click handler can look up its bean
			// from the view's tag.
			imgView1.setTag(Integer.valueOf(position));
			RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)imgView1.getLayoutParams();
			rlp1.width = _frameWidth;
			rlp1.height = _frameHeight;
			imgView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer)v.getTag();
					CategoryBean bean = _dataList.get(idx);
					// The detail page is requested with the category id as its id parameter, and
					// the category name becomes the web view's title.
					String url = WAPI.makeWebPageRequest(Action.ZJNB_DETAIL, "id="+bean.getId());
					showWebViewActivity(bean.getName(), url, true);
				}
			});
			
			TextView tv = (TextView)rl.findViewById(R.id.titleTextView);
			tv.setText(bean.getName());
			
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((ViewPager)container).addView(rl, rlp2);
			_viewList.add(rl);
			
			// The returned object is the page view itself, which is why isViewFromObject compares
			// by identity.
			return rl;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View)object;
			((ViewPager)container).removeView(view);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the indicator dot in step with the page now showing.
		_pageIndicatorView.setCurrentItemIndex(position);
	}
}
