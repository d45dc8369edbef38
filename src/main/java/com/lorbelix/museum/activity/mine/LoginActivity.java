/*
 * Checks the mobile number and password typed in, posts them to the login action through WAPI and,
 * when the answer's "d" object parses into a UserBean, stores that user through DataModule and
 * closes the screen. onClick sends the login button to on_btn_login and the other two buttons to
 * the register and reset password screens. An input error is written into the tips text and stops
 * before any request, while request and parsing errors end in a toast.
 */
package com.lorbelix.museum.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.UserBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ToastUtil;

import org.json.JSONObject;

/**
 * Login with mobile and password (2010); the user is kept through DataModule. Opens register and
 * reset password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener 
{
	private EditText _mobileEditText;
	private EditText _pwdEditText;
	private TextView _tipsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_login);
        
        setTitle("登录");
        
        showGeneralBackground();

        enableReturnButton();
        
        _mobileEditText = (EditText) findViewById(R.id.et_mobile);
        _pwdEditText = (EditText) findViewById(R.id.et_pwd);
        _tipsTextView = (TextView) findViewById(R.id.tipsTextView);
        // The phone input type brings up a digit keypad, but it doesn't stop other text from being
        // pasted, so the checks in on_btn_login still apply.
        _mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_forget).setOnClickListener(this);
    }

	@Override
	public void onClick(View view) 
	{
		super.onClick(view);
		
		switch(view.getId())
		{
			case R.id.btn_login:
				on_btn_login();
				break;
			case R.id.btn_register:
				startActivity(new Intent(this, RegisterActivity.class));
				break;
			case R.id.btn_forget:
				startActivity(new Intent(this, ResetPwdActivity.class));
				break;
		}
	}
	
	private void on_btn_login()
	{
		// The text is trimmed before the checks, so a field of spaces counts as empty.
		String mobile = _mobileEditText.getText().toString().trim();
		if (mobile.length() <= 0) 
		{
			_mobileEditText.requestFocus();
			_tipsTextView.setText("请输入手机号！");
			return;
		}
		// The mobile must be 11 digits starting with 1: "13800138000" passes, while "23800138000"
		// and "1380013800" fail.
		if (!MyUtils.isMobileNumber(mobile)) 
		{
			_mobileEditText.requestFocus();
			_tipsTextView.setText("请输入正确的手机号！");
			return;
		}
		
		// The password is trimmed too, so leading and trailing spaces are never sent.
		String pwd = _pwdEditText.getText().toString().trim();
		if (pwd.length() <= 0)
		{
			_pwdEditText.requestFocus();
			_tipsTextView.setText("请输入密码！");
			return;
		}
		
		// This clears the tip left by an earlier failed check before the request starts.
		_tipsTextView.setText("");
		
		this.showLoading("加载中...");
		// Only the password goes through WAPI.encode; the mobile is sent as typed, which the check
		// above limits to digits.
		String params = String.format("mobile=%s&password=%s", mobile, WAPI.encode(pwd));
		WAPI.makeHttpRequest(Action.LOGIN, params, new HttpRequestCallback() 
		{
			@Override
			public void onFinished(DDResult result, Object data) 
			{
				// The loading dialog is closed first, so it goes away on every outcome.
				stopLoading();
				if (result.getError() == RetError.NONE) 
				{
					try 
					{
						// Bad JSON, a missing "d" or a failed Gson mapping all throw here and
						// become API_INTERFACE, whose default message is toasted below.
						JSONObject root = new JSONObject(result.getResponseString());
						UserBean user = new Gson().fromJson(root.getJSONObject("d").toString(), UserBean.class);
						DataModule.getInstance().saveLoginedUserInfo(user);
						ToastUtil.showToast("登录成功！");
						finishThisActivity();
						// The return skips the error toast on success.
						return;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						result = DDResult.makeResult(RetError.API_INTERFACE);
					}
				}
				// Reached on any failure; it shows the server's message, or the default message of
				// the error kind when there is none.
				ToastUtil.showToast(result.getErrorMessage());
			}
		});
	}
}
