/*
 * Submits a reservation for a chosen day and half-day slot, with a party size, contact name,
 * mobile number and SMS code. initData fills 30 upcoming dates. Tapping the time row opens a
 * bottom popup with two wheels; its OK button stores the picked indexes in _sub_day_index and
 * _sub_time_index, and updateSubTime shows them. The code button requests an SMS code and, on
 * success, starts a 60-second countdown: a Timer posts ticks to a Handler that keeps the button
 * disabled. Submit requires a logged-in user, then checks every field and posts the request;
 * onStop cancels any countdown.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.component.wheelview.ArrayWheelAdapter;
import com.minebex.component.wheelview.WheelView;
import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.activity.mine.LoginActivity;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.DialogUtil;
import com.lorbelix.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//参观预约页面
public class CgyyHomeActivity extends BaseActivity implements View.OnClickListener {
    
    private TextView      _subTimeTextView;
    private EditText      _numEditText;
    private EditText      _contactEditText;
    private EditText      _mobileEditText;
    private EditText      _verifyEditText;
    private Button        _verifyButton;
    
    private TextView      _tipsTextView;
    
    /**
     * Selectable dates as yyyy-MM-dd strings, filled once by initData, shown in the left wheel and
     * indexed by _sub_day_index when the request is built.
     */
    private ArrayList<String> _dayList = new ArrayList<String>();
    /**
     * The right wheel's two half-day slots; index 0 is sent as type 1 and index 1 as type 2.
     */
    private String[] _timeArray = {"上午", "下午"};
    
    /**
     * -1 means nothing chosen yet; both indexes are set together only by the popup's OK button.
     */
    private int _sub_day_index     = -1;
    private int _sub_time_index    = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_content_cgyy);
        
        setTitle("参观预约"); 
        
        getRightButton().setText("提交");
        
        showGeneralBackground();
        enableReturnButton();
        
        initData();
        initView();
    }

    /**
     * Adds one day before formatting each entry, so the list runs from tomorrow to 30 days ahead
     * and today is never offered.
     */
    private void initData() {
        
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd");
        Date today = new Date(System.currentTimeMillis());
        
        Calendar cld = Calendar.getInstance();
        cld.setTime(today);
        
        for(int i = 0; i < 30; i++) { //30天
            cld.add(Calendar.DATE, 1);
            Date day = cld.getTime();
            
            String s_day = sdf.format(day);
            _dayList.add(s_day);
            
            MyUtils.showLog(s_day);
        }
    }

    private void initView() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_subtime);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubTimeDialog();
            }
        });
        _subTimeTextView = (TextView) findViewById(R.id.subTimeTextView);
        
        _numEditText     = (EditText) findViewById(R.id.et_num);
        // Numeric input types bring up digit keyboards; the count is checked again as digits on
        // submit.
        _numEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        _contactEditText = (EditText) findViewById(R.id.et_contact);
        _mobileEditText  = (EditText) findViewById(R.id.et_mobile);
        _mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        
        _verifyEditText  = (EditText) findViewById(R.id.et_verify);
        _verifyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        _verifyButton = (Button) findViewById(R.id.btn_verify);
        _verifyButton.setOnClickListener(this);
        
        _tipsTextView = (TextView) findViewById(R.id.tipsTextView);
    }

    /**
     * Dispatches the title bar's right button to submission and the code button to the SMS
     * request, after the base class's handler has run.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_right) {
            on_btn_submit();
        }
        else if(v.getId() == R.id.btn_verify) {
            on_btn_verify();
        }
    }

    //点击提交
    private void on_btn_submit() { 
        
        //需登录
        if(!DataModule.getInstance().isLogined()) {
            // Submitting needs a logged-in user. Otherwise a confirm dialog offers to open
            // LoginActivity, and the form keeps its contents so the user can come back and submit.
            DialogUtil.confirmDialog(this, "您还未登录，请登录后预约！", "登录", "取消", new DialogUtil.ConfirmDialog() {

                @Override
                public void onOKClick(Bundle data) {
                    startActivity(new Intent(CgyyHomeActivity.this, LoginActivity.class));
                }

                @Override
                public void onCancleClick() {}
            }
            ).show();
            return;
        }
        
        // Only the day index is tested because the OK button always sets both indexes at the same
        // time.
        if(_sub_day_index < 0) {
            showErrorTips("请选择预约时间！");
            return;
        }
        
        String s_num = _numEditText.getText().toString().trim();
        // The digits-only pattern rejects signs, spaces and decimals before parsing, so parseInt
        // below can fail only on overflow.
        if(s_num.length() == 0 || !s_num.matches("\\d+")) {
            showErrorTips("请输入正确的预约人数！");
            return;
        }
        
        int num;
        try {
            // For example "12" gives 12 and passes, "007" parses to 7 and passes, and "4" fails
            // the range check. "99999999999" overflows int, becomes -1 and gets the same range
            // message.
            num = Integer.parseInt(s_num);
        } catch (NumberFormatException e) {
            //数字过大，按超出范围处理
            num = -1;
        }
        if(num < 5 || num > 50) {
            showErrorTips("预约人数限制在5~50人！");
            return;
        }
        
        String contact = _contactEditText.getText().toString().trim();
        if(contact.length() < 1) {
            showErrorTips("请输入联系人姓名！");
            return;
        }
        
        String mobile = _mobileEditText.getText().toString().trim();
        if(mobile.length() < 1) {
            showErrorTips("请输入联系手机号！");
            return;
        }
        
        if(!MyUtils.isMobileNumber(mobile)) {
            showErrorTips("手机号码格式不正确！");
            return;
        }
        
        String verify = _verifyEditText.getText().toString().trim();
        if(verify.length() < 1) {
            showErrorTips("请输入短信验证码！");
            return;
        }
        
        showErrorTips(null);
        
        showLoading("加载中...");
        //type: 1 上午, 2 下午; ordertime: yyyy-MM-dd
        String params = String.format("type=%d&ordertime=%s&count=%d&mobile=%s&code=%s&username=%s", 
                (_sub_time_index + 1), _dayList.get(_sub_day_index), num, mobile, verify, WAPI.encode(contact));
        // Only the contact name is passed through WAPI.encode; ordertime is the date string built
        // by initData.
        WAPI.makeHttpRequest(Action.CGYY, params, new  HttpRequestCallback() {
            @Override
            public void onFinished(DDResult result, Object tag) {
                if (result.getError() == RetError.NONE) {
                    try {
                        stopLoading();
                        ToastUtil.showToast(result.getErrorMessage());
                        finishThisActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception while handling success is turned into an API_INTERFACE
                        // result and fed back into this callback, so the else branch stops loading
                        // and toasts the error.
                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), tag);
                    }
                }
                else  {
                    stopLoading();
                    ToastUtil.showToast(result.getErrorMessage());
                }
            }
        });
    }
    
    /**
     * A null or empty string clears the tips view; that is how a passing validation removes an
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
    
    /**
     * On each scroll, writes the first visible index, the visible count and the total count to the
     * log.
     */
    private AbsListView.OnScrollListener _subTimeScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            MyUtils.showLog(String.format("%d, %d, %d", firstVisibleItem, visibleItemCount, totalItemCount));
        }
    };
    
    //显示dialog
    public void showSubTimeDialog() {
         
        // Builds a popup 300 dp tall, filling the width, that holds a day wheel and a half-day
        // wheel; it slides in from the bottom and dims the activity while open.
        View view = View.inflate(this, R.layout.layout_popwin_cgyy, null);
        
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
        
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 
                MyUtils.dip2px(this, 300));
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        popupWindow.setOutsideTouchable(true);
        // Making the popup focusable lets it take key events, which the key listener below needs
        // in order to close it on Back.
        popupWindow.setFocusable(true); 
        popupWindow.update();
        view.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bEat = false;
                // Back dismisses the popup and is consumed by returning true, so the activity does
                // not also receive it.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                    bEat = true;
                }
                return bEat;
            }
        });
        
        //left
        final WheelView leftView = (WheelView) view.findViewById(R.id.leftListView);
        leftView.setCyclic(false);
        ArrayWheelAdapter<Object> adapter;
        adapter = new ArrayWheelAdapter<Object>(this, _dayList.toArray());
        adapter.setItemResource(R.layout.subtime_item);
        adapter.setItemTextResource(R.id.titleTextView);
        leftView.setViewAdapter(adapter);
        // Reopening the popup starts each wheel at the last confirmed choice; on first open the
        // wheels stay at their default item.
        if(_sub_day_index >= 0) {
            leftView.setCurrentItem(_sub_day_index);
        }
        
        //right
        final WheelView rightView = (WheelView) view.findViewById(R.id.rightListView);
        ArrayWheelAdapter<String> adapter1;
        adapter1 = new ArrayWheelAdapter<String>(this, _timeArray);
        adapter1.setItemResource(R.layout.subtime_item);
        adapter1.setItemTextResource(R.id.titleTextView);
        rightView.setViewAdapter(adapter1);
        if(_sub_time_index >= 0) {
            rightView.setCurrentItem(_sub_time_index);
        }
        rightView.setCyclic(false);
        
        Button btn = (Button) view.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The choice is stored only on OK. Cancel, Back or an outside tap leave the
                // earlier indexes and the shown text unchanged.
                int leftIndex = leftView.getCurrentItem();
                int rightIndex = rightView.getCurrentItem();
                
                String left = _dayList.get(leftIndex);
                String right = _timeArray[rightIndex];
                MyUtils.showLog("left="+leftIndex + " " + left + " right=" + rightIndex + " " + right);
                
                _sub_day_index = leftIndex;
                _sub_time_index = rightIndex;
                updateSubTime();
                
                popupWindow.dismiss();
            }
        });
        btn = (Button) view.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        
        // Dims the whole activity window to 70% opacity; the dismiss listener restores full
        // opacity however the popup is closed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        lp.alpha = 0.7f;  
        getWindow().setAttributes(lp);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();  
                lp.alpha = 1f;  
                getWindow().setAttributes(lp);
            }
        });
        
        // Anchored to the root layout at the bottom edge, centred horizontally.
        popupWindow.showAtLocation((View) findViewById(R.id.rootLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
    /**
     * Shows text such as "<date> 上午" when both indexes are set. If either is negative, both are
     * reset to -1 and the text is cleared, so the two indexes are always set or unset together.
     */
    private void updateSubTime() {
        if(_sub_day_index >= 0 && _sub_time_index >= 0) {
            String s = String.format("%s %s", _dayList.get(_sub_day_index), _timeArray[_sub_time_index]);
            _subTimeTextView.setText(s);
        }
        else {
            _sub_day_index  = -1;
            _sub_time_index = -1;
            _subTimeTextView.setText("");
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Cancels any running countdown when the screen stops, which re-enables the code button
        // with its idle label.
        stopTimeCountdown();
        
        MyUtils.showLog("onStop................");
    }
    
    
    /**
     * _nTimer holds the seconds left; 0 means no countdown is running and the button is enabled.
     */
    private int         _nTimer = 0;
    private Timer       _timer = null;
    TimerTask           _timeTask = null;
    
    
    /**
     * Sets 60 seconds and disables the button at once, then schedules a tick every second starting
     * one second from now. Ticks run on the timer's own thread, so they only post message 1 to the
     * handler, which changes the counter and the button.
     */
    private void startTimeCountdown() {
        _nTimer = 60;
        
        updateCountdownButtonUI();
        
        _timer = new Timer();
        
        _timeTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        
        _timer.schedule(_timeTask, 1000, 1000);
    }
    
    /**
     * Works when nothing is running: the null checks skip the cancels, and the button is still
     * reset to its idle label and enabled.
     */
    private void stopTimeCountdown() {
        if(_timeTask != null) {
            _timeTask.cancel();
            _timeTask = null;
        }
        
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        
        _nTimer = 0;
        updateCountdownButtonUI();
    }
    
    /**
     * Created during field initialisation on the activity's thread, so its messages are handled
     * there. Example: after start the button reads 60 and the first tick makes it 59. The sixtieth
     * tick, about a minute later, reaches 0 and calls stopTimeCountdown, which cancels the timer
     * and re-enables the button.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            if (msg.what == 1) {
                _nTimer--;
                if(_nTimer == 0) {
                    stopTimeCountdown();
                } else {
                    updateCountdownButtonUI();
                }
            }
            super.handleMessage(msg);
        }
    };
    
    private void updateCountdownButtonUI() {
        if(_nTimer > 0) {
            _verifyButton.setText(String.format("%d", _nTimer));
            _verifyButton.setEnabled(false);
        }
        else {
            _verifyButton.setText("获取验证码");
            _verifyButton.setEnabled(true);
        }
    }
    
    /**
     * Requests an SMS code for the entered mobile after the same empty and format checks that
     * submit uses.
     */
    private void on_btn_verify() {
        
        String mobile = _mobileEditText.getText().toString().trim();
        if(mobile.length() <= 0) {
            _mobileEditText.requestFocus();
            showErrorTips("请输入手机号！");
            return;
        }
        
        if(!MyUtils.isMobileNumber(mobile)) {
            _mobileEditText.requestFocus();
            showErrorTips("请输入正确的手机号！");
            return;
        }
        
        showErrorTips(null);
        
        showLoading("加载中...");
        
        // type=2 is a fixed value sent with every code request from this screen.
        String params = String.format("type=2&mobile=%s", mobile);
        
        WAPI.makeHttpRequest(Action.VERIFY, params, new HttpRequestCallback() {
            @Override
            public void onFinished(DDResult result, Object data) {
                if (result.getError() == RetError.NONE) {
                    try {
                        String respString = result.getResponseString();
                        JSONObject json = new JSONObject(respString);
                        // A successful result whose JSON lacks a "d" key is treated as an
                        // API_INTERFACE failure. The countdown starts only when "d" is present, so
                        // a failed request leaves the button enabled.
                        if (!json.has("d")) {
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                        }
                        else {
                            stopLoading();
                            startTimeCountdown();
                            ToastUtil.showToast(result.getErrorMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                    }
                }
                else  {
                    stopLoading();
                    ToastUtil.showToast(result.getErrorMessage());
                }
            }
        });
    }
    
    public class TitleAdapter extends BaseAdapter {

        private Context        _ctx = null;
        private List<String>   _dataList = null;

        public TitleAdapter(Context context, List<String> dataList) {
            this._ctx = context;
            _dataList = dataList;
        }

        @Override
        public int getCount() {
            return _dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return null and 0 for every position; getView reads _dataList
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built only when no recycled view is passed in; otherwise the existing
            // TextView is found by id and only its text changes.
            if (convertView == null) {
                LinearLayout ll_root = new LinearLayout(_ctx);
                ll_root.setOrientation(LinearLayout.VERTICAL);
                
                TextView tv = new TextView(_ctx);
                tv.setGravity(Gravity.CENTER);
                tv.setId(R.id.titleTextView);
                tv.setSingleLine(true);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                int padding = MyUtils.dip2px(_ctx, 15);
                tv.setPadding(padding, padding, padding, padding);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.gravity = Gravity.CENTER_HORIZONTAL;
                ll_root.addView(tv, llp);
                convertView = ll_root;
            }

            String title = _dataList.get(position);
            
            LinearLayout root = (LinearLayout) convertView;
            TextView titleTextView = (TextView) root.findViewById(R.id.titleTextView);
            titleTextView.setText(title);

            return convertView;
        }

    }
}
