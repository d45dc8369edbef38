/*
 * Collects a message, a contact name and a mobile number, checks them on the client and posts them
 * to the server. onCreate builds the screen and relabels the title bar's right button as the
 * submit button. onClick routes that button's id to on_btn_submit, which checks the fields in
 * order and writes the first problem into the tips view. The request is sent only when every check
 * passes. The callback either toasts the server message and closes the screen, or toasts the error
 * and keeps the form for another try.
 */
package com.lorbelix.museum.activity.content;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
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

//留言页面
public class AddMessageActivity extends BaseActivity implements View.OnClickListener {

    private EditText      _contentEditText;
    private EditText      _contactEditText;
    private EditText      _mobileEditText;

    private TextView      _tipsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_hdjl_add);
        setTitle("互动交流");
        showGeneralBackground();
        enableReturnButton();

        getRightButton().setText("提交");

        initView();
    }

    private void initView() {

        _contentEditText = (EditText) findViewById(R.id.et_content);
        _contactEditText = (EditText) findViewById(R.id.et_contact);
        _mobileEditText  = (EditText) findViewById(R.id.et_mobile);
        // A phone input type brings up a dialer-style keyboard; the number's format is checked
        // separately on submit by MyUtils.isMobileNumber.
        _mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        _tipsTextView = (TextView) findViewById(R.id.tipsTextView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_right:
                on_btn_submit();
                break;
            default:
                break;
        }
    }
    
    /**
     * A null or empty string clears the tips view, which is how a passing validation removes an
     * earlier error.
     */
    private void showErrorTips(String tips) {
        if(tips != null && tips.length() > 0) {
            _tipsTextView.setText(tips);
        }
        else {
            _tipsTextView.setText("");
        }
    }
    
    //提交
    private void on_btn_submit() {
        String s = "";
        
        s = _contentEditText.getText().toString().trim();
        if(s.length() <= 0) {
            _contentEditText.requestFocus();
            showErrorTips("请输入留言内容！");
            return;
        }
        
        s = _contactEditText.getText().toString().trim();
        // The name is trimmed before its length is counted, so "  A  " counts as 1 character and
        // is rejected; a 21-character name also fails.
        if(s.length() < 2 || s.length() > 20) {
            _contactEditText.requestFocus();
            showErrorTips("请输入2~20个字符的联系人名称！");
            return;
        }
        
        s = _mobileEditText.getText().toString().trim();
        if(s.length() < 1) {
            _mobileEditText.requestFocus();
            showErrorTips("请输入联系手机号！");
            return;
        }
        
        // Only reached with a non-empty number, so an empty field gets its own message before the
        // format check runs.
        if(!MyUtils.isMobileNumber(s)) {
            _mobileEditText.requestFocus();
            showErrorTips("手机号格式不正确！");
            return;
        }
        
        showErrorTips(null);
        hideKeyboard();
        
        showLoading("提交中...");
        
        // The fields are read again here because s now holds only the mobile number.
        String content = _contentEditText.getText().toString().trim();
        String contact = _contactEditText.getText().toString().trim();
        String mobile  = _mobileEditText.getText().toString().trim();
        
        String params = String.format("c=%s&u=%s&m=%s", WAPI.encode(content), WAPI.encode(contact), mobile);
        
        WAPI.makeHttpRequest(Action.HDJL_ADD_MSG, params, new HttpRequestCallback() {
            @Override
            public void onFinished(DDResult result, Object tag) {
                if (result.getError() == RetError.NONE) {
                    
                    try {
                        stopLoading();
                        
                        ToastUtil.showToast(result.getErrorMessage());
                        finishThisActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception after a successful result is rerouted into this same
                        // callback as an API_INTERFACE error, so the failure branch stops the
                        // loading indicator and toasts that error's message.
                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), tag);
                    }
                }
                else {
                    stopLoading();
                    ToastUtil.showToast(result.getErrorMessage());
                }
            }
        });
    }
}
