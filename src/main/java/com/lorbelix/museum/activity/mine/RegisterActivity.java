/*
 * Lets a user register with a mobile number, an SMS code and a password typed twice. The verify
 * button checks the number and asks the server for a code. On a reply holding "d" it stores that
 * value and starts a 60-second countdown: a java.util.Timer ticks on its own thread and posts
 * messages to a main-thread Handler, which updates the button. The register button checks every
 * field in a fixed order, sends the request and calls finishThisActivity on success. onStop
 * cancels any running countdown.
 */
package com.lorbelix.museum.activity.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Bound once in initView, so every method below assumes onCreate has already run.
	 */
	private EditText _mobileEditText;
	private EditText _verifyEditText;
	private EditText _pwdEditText;
	private EditText _pwd1EditText;
	private TextView _tipsTextView;
	private Button _verifyButton;
	
	/**
	 * Holds the "d" value from the latest successful verify reply; empty until then and
	 * overwritten by each new code.
	 */
	private String _verifyCode = "";
	
	/**
	 * Seconds left on the resend countdown; 0 means no countdown is running and the verify button
	 * is enabled.
	 */
	private int _nTimer = 0;
	/**
	 * The timer and its task are both null whenever no countdown runs; stopTimeCountdown puts them
	 * back in that state.
	 */
	private Timer _timer = null;
	TimerTask _timeTask = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_register);       
        
        setTitle("注册");
        
        showGeneralBackground();

        enableReturnButton();
        
        initView();
    }

    private void initView() 
    {
        _mobileEditText = (EditText) findViewById(R.id.et_mobile);
        _verifyEditText = (EditText) findViewById(R.id.et_verify);
        _pwdEditText = (EditText) findViewById(R.id.et_pwd);
        _pwd1EditText = (EditText) findViewById(R.id.et_pwd1);
        _tipsTextView = (TextView) findViewById(R.id.tipsTextView);
        
        _verifyButton = (Button) findViewById(R.id.btn_verify);
        _verifyButton.setOnClickListener(this);
        
        // The phone input type gives both the number field and the SMS code field a numeric
        // keypad.
        _mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        _verifyEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        
        Button login = (Button) findViewById(R.id.btn_login);
        login.setOnClickListener(this);
        
        Button register = (Button) findViewById(R.id.btn_register);
        register.setOnClickListener(this);
    }

	@Override
	public void onClick(View view) 
	{
		// The base class handles the click first; ids not matched below fall through the switch
		// with no effect.
		super.onClick(view);
		
		switch(view.getId())
		{
            case R.id.btn_verify:
            	 on_btn_verify();
            	 break;
			case R.id.btn_login:
				finishThisActivity();
				break;
				
			case R.id.btn_register:
				on_btn_register();
				break;
		}
	}
	
	private void on_btn_verify()
	{
		 // An empty trimmed number, then one rejected by MyUtils.isMobileNumber, each focus the
		 // field, show a tip and return before any request is made.
		 String mobile = _mobileEditText.getText().toString().trim();
		 if (mobile.length() <= 0) 
	     {
	    	 _mobileEditText.requestFocus();
	    	 showErrorTips("请输入手机号！");
	         return;
	     } 
	     else 
	     {
	    	 if (!MyUtils.isMobileNumber(mobile)) 
	    	 {
	    		 _mobileEditText.requestFocus();
	    		 showErrorTips("请输入正确的手机号！");
	             return;
	         }
	     }
		 
		 // Clears any tip left by an earlier failed check.
		 showErrorTips(null);
		 
		 this.showLoading("加载中...");
		 // This screen sends type=1; ResetPwdActivity sends type=0 to the same action.
		 String params = String.format("type=1&mobile=%s", mobile);
		 WAPI.makeHttpRequest(Action.VERIFY, params, new HttpRequestCallback() 
	     {	
				public void onFinished(DDResult result, Object data) 
				{
					if (result.getError() == RetError.NONE) 
					{
						try 
						{
						    String respString = result.getResponseString();
							JSONObject root = new JSONObject(respString);
							// A success reply without "d" counts as an interface error: calling
							// onFinished again with API_INTERFACE takes the else branch, which
							// stops loading and toasts that result's message.
							if(!root.has("d"))
							{
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
							}
							else
							{
								_verifyCode = root.getString("d");
								stopLoading();
								startTimeCountdown();
								ToastUtil.showToast(result.getErrorMessage());
							}
						} 
						catch (Exception e) 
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
	
	private void showErrorTips(String tips)
	{
		// Null or empty input clears the tip; callers pass null to reset it.
		if (tips != null && tips.length() > 0) 
		{
			_tipsTextView.setText(tips);
		} 
		else 
		{
			_tipsTextView.setText("");
		}
	}
	
	private void on_btn_register()
	{
		// Checks run as mobile, SMS code, password length, then confirmation, and the first
		// failure returns, so only one tip shows at a time.
		String mobile = _mobileEditText.getText().toString().trim();
		 if (mobile.length() <= 0) 
	     {
			 _mobileEditText.requestFocus();
			 showErrorTips("请输入手机号！");
	         return;
	     } 
	     else 
	     {
	    	 if (!MyUtils.isMobileNumber(mobile)) 
	    	 {
	    		 _mobileEditText.requestFocus();
	    		 showErrorTips("请输入正确的手机号！");
	             return;
	         }
	     }
	     
	     String verify = _verifyEditText.getText().toString().trim();
	     if (verify.length() <= 0) 
	     {
	         _verifyEditText.requestFocus();
	         showErrorTips("请输入短信验证码!");
	         return;
	     }
	     
	     String pwd = _pwdEditText.getText().toString().trim();
	     // Length is counted after trim and runs from 6 to 20 inclusive; " abc12 " trims to 5
	     // characters and is rejected, while a 20-character password passes.
	     if (pwd.length() < 6 || pwd.length() > 20)
	     {
	    	_pwdEditText.requestFocus();
	    	showErrorTips("请输入6~20位密码！");
	    	return;
	     }
	     
	     // Both entries are trimmed before comparing, so surrounding spaces in either one don't
	     // cause a mismatch.
	     String pwd1 = _pwd1EditText.getText().toString().trim();
	     if (!pwd1.equals(pwd))
	     {
	    	 _pwd1EditText.requestFocus();
	    	 showErrorTips("两次输入的密码不一致！");
	    	 return;
	     }
	     
	     showErrorTips(null);
	     
	     this.showLoading("加载中...");
	     // Only the password goes through WAPI.encode; the mobile number and the code are inserted
	     // as typed.
	     String params = String.format("mobile=%s&password=%s&code=%s", mobile, WAPI.encode(pwd), verify);
	     WAPI.makeHttpRequest(Action.REGISTER, params, new HttpRequestCallback() 
	     {
				@Override
				public void onFinished(DDResult result, Object data) 
				{
					if(result.getError() == RetError.NONE)
					{
						try
						{
							// Success shows a fixed toast and closes the screen; a failed result
							// toasts the server's message instead.
							stopLoading();
							ToastUtil.showToast("注册成功！");
							finishThisActivity();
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
	protected void onStop() 
	{
		super.onStop();
		
		// Because the countdown is cancelled here, a screen that is stopped and later shown again
		// has the verify button enabled and no ticks pending.
		stopTimeCountdown();
		
		MyUtils.showLog("onStop................");
	}
	
	private void startTimeCountdown()
    {
    	// The count is 60 one-second ticks: the button shows 60 at once, 59 after the first tick,
    	// and the tick that reaches 0 re-enables it.
    	_nTimer = 60;
    	updateCountdownButtonUI();
    	_timer = new Timer();
    	_timeTask = new TimerTask()
    	{
			@Override
			public void run() 
			{
				// The task runs on the Timer's thread, so it only posts a message; the Handler,
				// built with the activity on the main thread, does the UI work.
				handler.sendEmptyMessage(1);
			}	
    	};
    	// The first tick comes after one second, then one each second.
    	_timer.schedule(_timeTask, 1*1000, 1*1000);
    }
	
	private void stopTimeCountdown()
	{
		if(_timeTask != null)
		{
			_timeTask.cancel();
			_timeTask = null;
		}
		
		if(_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		
		_nTimer = 0;
		updateCountdownButtonUI();
	}
	
	private void updateCountdownButtonUI()
	{
		// The button stays disabled while the count is above 0, so no new code can be requested
		// until the countdown ends.
		if(_nTimer > 0)
		{
			_verifyButton.setText(String.format("%d", _nTimer));
			_verifyButton.setEnabled(false);
		}
		else
		{
			_verifyButton.setText("获取验证码");
			_verifyButton.setEnabled(true);
		}
	}
	
	// Message 1 is one countdown tick, posted each second by the timer task
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{   
            switch (msg.what)
            {
                case 1:
                {
                	_nTimer--;	
                	if(_nTimer == 0)
                	{
                		// At zero the timer is torn down instead of only refreshing the label,
                		// which also resets _nTimer and restores the button.
                		stopTimeCountdown();
                	}
                	else
                	{
                		updateCountdownButtonUI();
                	}
                }
                break;
            }   
            super.handleMessage(msg);  
		}
	};
}
