/*
 * Extends the ZXing capture screen with two tabs, one for camera scanning and one for typing a
 * code by hand, and returns the value the user gives to the caller. A decoded scan returns result
 * 0 with a url extra, and a typed code returns result 0 with a code extra. Leaving any other way
 * keeps the RETURN_ID result set in onCreate. Once the camera opens, a blinking indicator is laid
 * over the framing rectangle, and onClick stops it on the entry tab and restarts it on the scan
 * tab.
 */
package com.lorbelix.museum.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.lorbelix.museum.R;
import com.lorbelix.utils.DialogUtil;
import com.lorbelix.utils.ToastUtil;

public class QRScanActivity extends CaptureActivity implements
		View.OnClickListener {
	
	/**
	 * Result code reported when no value comes back. A returned value is reported with result code
	 * 0 instead.
	 */
	public static final int RETURN_ID = 1;
	
	private ImageView _tabScanImageView;
	private ImageView _tabEnterImageView;
	private RelativeLayout _enterLayout;
	private EditText _codeEditText;
	private Button _rightButton;
	private ImageView _scanIndicatorImageView = null;
	private Animation _indicatorAnimation = null;
	
	protected Dialog _loadingDialog = null;
	Button ok;
	Button cancel;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TextView titleTextView = (TextView) findViewById(R.id.title_center_txt);
		if(titleTextView!=null){
			titleTextView.setText("自动导览");
		}
		
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.scan_box);
		getViewfinderView().drawResultBitmap(bmp);
    	
		Button btn;
		btn = (Button) findViewById(R.id.btn_left);
		btn.setOnClickListener(this);
		
		// The submit button matters only on the entry tab. onClick shows it there and hides it on
		// the scan tab.
		_rightButton = (Button) findViewById(R.id.btn_right);
		_rightButton.setText("提交");
		_rightButton.setOnClickListener(this);
		
		_tabScanImageView = (ImageView) findViewById(R.id.tab_scan);
		_tabEnterImageView = (ImageView) findViewById(R.id.tab_enter);
		_tabScanImageView.setOnClickListener(this);
		_tabEnterImageView.setOnClickListener(this);
		
		_enterLayout = (RelativeLayout) findViewById(R.id.enterLayout);
		_codeEditText = (EditText) findViewById(R.id.editText);
		
		// default result when the screen is left without a code
		setResult(RETURN_ID, null);
	}

	/**
	 * Runs after the camera driver opens, because it uses CameraManager's framing rectangle to
	 * place the indicator.
	 */
	@Override
	protected void didCameraDriverOpened(){
		FrameLayout fl = (FrameLayout) findViewById(R.id.captureFrameLayout);
		
		ImageView v = new ImageView(this);
		v.setImageResource(R.drawable.scan_indicator);
		Rect rc = CameraManager.get().getFramingRect();
		// The indicator is 95% of the framing width and centred both ways. For a frame 600 pixels
		// wide, w is 570 and left is rc.left plus 15.
		int w = (int)(rc.width()*0.95);
		int h = MyUtils.scale_height(472, 48, w);
		int left = rc.left + (rc.width()-w)/2;
		int top = rc.top + (rc.height()-h)/2;
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
		flp.leftMargin = left;
		flp.topMargin = top;
    	fl.addView(v, flp);
    	
    	final Animation alphaAnimation;
		// Fades from opaque to transparent in 200 ms, then back in reverse, repeating forever, so
		// one full blink lasts 400 ms.
		alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(200);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
   		v.startAnimation(alphaAnimation);
   		
   		// Kept in fields so onClick can stop and restart the blinking. Both stay null until the
   		// camera has opened, which is why onClick checks for null.
   		_indicatorAnimation = alphaAnimation;
		_scanIndicatorImageView = v;
	}

	private void doIt() {
	}

	@Override
	public void doAfterDecode(String code){
		MyUtils.showLog("code="+code);
		
		// A null or empty decode is ignored and the activity stays open.
		if(code!=null&&code.length()>0){
			Intent intent = new Intent();
			intent.putExtra("url", code);
			setResult(0, intent);
			finish();
		}
    }

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.tab_scan){
			_tabScanImageView.setImageResource(R.drawable.tab_scan_on);
			_tabEnterImageView.setImageResource(R.drawable.tab_enter_off);
			_enterLayout.setVisibility(View.INVISIBLE);
			_rightButton.setVisibility(View.INVISIBLE);
			
			// This restarts the animation that the entry tab cancelled, once the camera has opened.
			if(_scanIndicatorImageView != null){
				_scanIndicatorImageView.startAnimation(_indicatorAnimation);
				_scanIndicatorImageView.setVisibility(View.VISIBLE);
			}
			
		} else if(view.getId() == R.id.tab_enter){
			_tabScanImageView.setImageResource(R.drawable.tab_scan_off);
			_tabEnterImageView.setImageResource(R.drawable.tab_enter_on);
			_enterLayout.setVisibility(View.VISIBLE);
			_rightButton.setVisibility(View.VISIBLE);
			
			if(_scanIndicatorImageView != null){
				_indicatorAnimation.cancel();
				_scanIndicatorImageView.clearAnimation();
				_scanIndicatorImageView.setVisibility(View.INVISIBLE);
			}
		} else if(view.getId() == R.id.btn_left){
			finish();
		} else if(view.getId() == R.id.btn_right){
			on_btn_submit();
		}
	}

	private void on_btn_submit(){
		
		String code = _codeEditText.getText().toString().trim();
		// The input is trimmed first, so a code of only spaces counts as empty and keeps the user
		// on the entry field.
		if(code.length()<1){
			ToastUtil.showToast("请输入编号!");
			_codeEditText.requestFocus();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("code", code);
		setResult(0, intent);
		finish();
	}
	
	public void showLoading(String message){
		// Only one dialog exists at a time. A call made while one is showing keeps the first
		// message.
		if(_loadingDialog==null){
			_loadingDialog = DialogUtil.createLoadingDialog(QRScanActivity.this, message);  
			_loadingDialog.show();
		}
	}
	
	public void stopLoading(){
		// Clearing the field lets the next showLoading create a fresh dialog.
		if(_loadingDialog!=null){
			_loadingDialog.dismiss();
			_loadingDialog = null;
		}
	}

}
