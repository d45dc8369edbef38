/*
 * Fetches the collection's category list, then loads each category's image strictly one after
 * another and lays them out. Each image load finishes in addToContentUI and then gotoNext, which
 * starts the next index, so the shared _categoryIndex always names the bean being rendered. The
 * first category's image becomes a full-width top banner. Every later one becomes a half-width
 * cell added to whichever of two columns is currently shorter, using the running column heights.
 * After the last cell, the shorter column is stretched so both end level, and the loading
 * indicator stops once the chain reaches the end.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcwwHomeActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Filled once from the category response and read by index for the whole image chain and by
	 * the click listeners.
	 */
	private ArrayList<CategoryBean> _dataList = new ArrayList<CategoryBean>();
	
	/**
	 * Running pixel heights of each column, including the spacing added above every cell; they
	 * decide where the next cell goes.
	 */
	private int _leftTotalHeight  = 0;
	private int _rightTotalHeight = 0;
	
	/**
	 * Last cell added to each column, kept so the final step can stretch it; null if that column
	 * never got a cell.
	 */
	private RelativeLayout _lastLeftLayout  = null;
	private RelativeLayout _lastRightLayout = null;
	
	private LinearLayout _leftLayout;
	private LinearLayout _rightLayout;
	private ImageView _topImageView = null;
	/**
	 * Index of the category whose image is loading; set by loadCategoryImage and advanced by
	 * gotoNext.
	 */
	private int _categoryIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_gcww);
		setTitle("馆藏文物");
		showGeneralBackground();
		enableReturnButton();
		initView();
		loadData();
	}
	
	private void initView()
	{
		_leftLayout  = (LinearLayout)this.findViewById(R.id.leftLinearLayout);
		_rightLayout = (LinearLayout)this.findViewById(R.id.rightLinearLayout);
	}
	
	private void loadData()
	{
		showLoading("加载中");
		String params = "";
		WAPI.makeHttpRequest(Action.GCWW_CATEGORY, params, new HttpRequestCallback()
		{
			@Override
			public void onFinished(DDResult result, Object data)
			{
				if(result.getError() == RetError.NONE)
				{
					try
					{
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						if(root.has("d") == false)
						{
							// Re-entering the callback with an interface error sends it to the
							// else branch, which stops loading and shows the error, so a malformed
							// reply ends like a failed request.
							onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
						}
						else
						{
							JSONArray listObj = root.getJSONArray("d");
							if(listObj == null)
							{
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
							}
							else
							{
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<CategoryBean>>(){}.getType();
								List<CategoryBean> list = gson.fromJson(listObj.toString(), type);
								if(list != null)
								{
									_dataList.addAll(list);
								}
								// Layout starts only after the whole list is parsed, because the
								// chain and the last-item check depend on _dataList.size().
								buildContentUI();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				}
				else
				{
					stopLoading();
					ToastUtil.showToast(result.getErrorMessage());
				}
			}
			
		});
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
	}
	
	private void buildContentUI()
	{
		// With no categories there is nothing to load, so only the loading indicator is cleared.
		if(_dataList.size() > 0)
		{
			loadCategoryImage(0);
		}
		else
		{
			stopLoading();
		}
	}
	
	private void loadCategoryImage(int categoryIndex)
	{
		_categoryIndex = categoryIndex;
		CategoryBean bean = _dataList.get(categoryIndex);
		// Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel with
		// no alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderUtil.getImageLoader().loadImage(bean.getImage(), options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				// A failed image still adds a cell, with the default drawable, and still advances,
				// so one bad URL does not stop the rest.
				addToContentUI(null);
				gotoNext();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
			{
				addToContentUI(bitmap);
				gotoNext();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
			}
			
			private void addToContentUI(Bitmap bmp)
			{
				Context ctx = GcwwHomeActivity.this;
				
				if(bmp == null)
				{
					// Fallback picture so a category without a loadable image still gets a banner
					// or cell of a known size.
					bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.gcww_category_default);
				}
				
				// _topImageView is only null on the first pass, index 0, so that category fills
				// the banner and every later one goes to the grid.
				if(_topImageView == null)
				{
					_topImageView = (ImageView)findViewById(R.id.topImageView);
					_topImageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CategoryBean bean = _dataList.get(0);
							Intent intent = new Intent(GcwwHomeActivity.this, GcwwListActivity.class);
							intent.putExtra("title", bean.getName());
							intent.putExtra("categoryId", bean.getId());
							startActivity(intent);
						}
					});
					_topImageView.setImageBitmap(bmp);
					int width  = bmp.getWidth();
					int height = bmp.getHeight();
					int desp_width = MyUtils.getScreenWidth(ctx);
					// The banner keeps the image's aspect ratio at full screen width by setting
					// only its height.
					int desp_height = MyUtils.scale_height(width, height, desp_width);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)_topImageView.getLayoutParams();
					llp.height = desp_height;
					_topImageView.setLayoutParams(llp);
				}
				else
				{
					int width  = bmp.getWidth();
					int height = bmp.getHeight();
					CategoryBean bean = _dataList.get(_categoryIndex);
					
					RelativeLayout rl = (RelativeLayout)LayoutInflater.from(GcwwHomeActivity.this).inflate(R.layout.gcww_layout_item, null, false);
					ImageView imgView = (ImageView)rl.findViewById(R.id.imgView);
					TextView tv = (TextView)rl.findViewById(R.id.textView);
					
					imgView.setImageBitmap(bmp);
					imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					tv.setText(bean.getName());
					
					// Each cell is half the screen wide, with its height scaled from the image's
					// aspect ratio.
					int disp_width  = MyUtils.getScreenWidth(ctx) / 2;
					int disp_height = MyUtils.scale_height(width, height, disp_width);
					
					// The index is stored on the view because _categoryIndex keeps changing as
					// later images load; the listener must read the tag, not the field.
					rl.setTag(_categoryIndex);
					rl.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							int categoryIndex = (Integer)v.getTag();
							CategoryBean bean = _dataList.get(categoryIndex);
							Intent intent = new Intent(GcwwHomeActivity.this, GcwwListActivity.class);
							intent.putExtra("title", bean.getName());
							intent.putExtra("categoryId", bean.getId());
							startActivity(intent);
						}
					});
					
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(disp_width, disp_height);
					// A 4 dp gap, converted to pixels, sits above each cell and between the two
					// columns.
					int space = MyUtils.dip2px(ctx, 4);
					
					// A tie goes left, so the first cell always starts the left column. With a 12
					// px gap and cells 300, 200 and 250 high, left becomes 312, right 212, then
					// right 462.
					if(_leftTotalHeight > _rightTotalHeight)
					{
						_rightTotalHeight += disp_height + space;
						llp.leftMargin = space;
						llp.topMargin  = space;  /* top */
						_rightLayout.addView(rl, llp);
						_lastRightLayout = rl;
					}
					else
					{
						llp.rightMargin = space; /* right */
						llp.topMargin = space;   /* top */
						_leftTotalHeight += disp_height + space;
						_leftLayout.addView(rl, llp);
						_lastLeftLayout = rl;
					}
					
					// after the last item, stretch the last cell of the shorter column so both columns end level
					if(_categoryIndex == _dataList.size()-1)
					{
						// In that example left is 312 and right 462, so the left column's last
						// cell grows by 150 px. With a single grid cell the right column is empty
						// and nothing is stretched.
						if(_leftTotalHeight > _rightTotalHeight)
						{
							int offsetHeight = _leftTotalHeight - _rightTotalHeight;
							if(_lastRightLayout != null)
							{
								llp = (LinearLayout.LayoutParams)_lastRightLayout.getLayoutParams();
								llp.height += offsetHeight;
								_lastRightLayout.setLayoutParams(llp);
							}
						}
						else
						{
							int offsetHeight = _rightTotalHeight - _leftTotalHeight;
							if(_lastLeftLayout != null)
							{
								llp = (LinearLayout.LayoutParams)_lastLeftLayout.getLayoutParams();
								llp.height += offsetHeight;
								_lastLeftLayout.setLayoutParams(llp);
							}
						}
					}
					
					// Fades the new cell in over 10 ms.
					setShowAnimation(rl, 10);
				}
			}
			
			private void gotoNext()
			{
				// Continues the chain while indices remain; after the last one the loading
				// indicator is cleared.
				if(_categoryIndex+1 < _dataList.size())
				{
					loadCategoryImage(_categoryIndex+1);
				}
				else
				{
					stopLoading();
				}
			}
		});
	}
	
	private void setShowAnimation(View view, int duration)
	{
		// A null view or negative duration is ignored. fillAfter keeps the view fully opaque after
		// the animation ends.
		if(view == null || duration < 0) return;
		AlphaAnimation mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		mShowAnimation.setFillAfter(true);
		view.startAnimation(mShowAnimation);
	}
}
