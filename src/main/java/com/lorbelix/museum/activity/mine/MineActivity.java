/*
 * Shows the mobile number of the user that DataModule keeps, or a not-logged-in text, and labels
 * the single login button as logout or login to match. The view is refreshed in onResume, so a
 * login finished in LoginActivity shows on return to this screen.
 */
package com.lorbelix.museum.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.UserBean;
import com.lorbelix.museum.wapi.constant.Action;

/**
 * Personal centre: who is logged in, login or logout, and the about page.
 */
public class MineActivity extends BaseActivity implements View.OnClickListener 
{
	private TextView _userTextView;
	private Button _loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mine);
        
        setTitle("个人中心");
        
        showGeneralBackground();

        enableReturnButton();
        
        _userTextView = (TextView) findViewById(R.id.tv_user);
        _loginButton = (Button) findViewById(R.id.btn_login);
        _loginButton.setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
    }

	@Override
	protected void onResume() 
	{
		super.onResume();
		showUser();
	}

	private void showUser() 
	{
		// A null user means that no one is logged in.
		UserBean user = DataModule.getInstance().getLoginedUserInfo();
		if (user != null) 
		{
			_userTextView.setText(user.getMobile());
			_loginButton.setText("退出登录");
		}
		else 
		{
			_userTextView.setText("未登录");
			_loginButton.setText("登录");
		}
	}

	@Override
	public void onClick(View view) 
	{
		super.onClick(view);
		
		switch(view.getId())
		{
			case R.id.btn_login:
				// The button's action is decided from DataModule at click time, not from its
				// label.
				if (DataModule.getInstance().isLogined()) 
				{
					DataModule.getInstance().logout();
					// After a logout no other screen is opened and no onResume follows, so the
					// view is refreshed here.
					showUser();
				}
				else 
				{
					startActivity(new Intent(this, LoginActivity.class));
				}
				break;
			case R.id.btn_about:
				// The about page is opened in a web view, with no parameters.
				showWebViewActivity("关于", WAPI.makeWebPageRequest(Action.ABOUT, null));
				break;
		}
	}
}
