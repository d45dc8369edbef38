/*
 * Builds requests to one backend endpoint and starts them asynchronously. Each integer action maps
 * to a fixed query fragment of op and action fields. makeHttpRequest starts from that fragment,
 * adds the logged-in user's uid when a session exists, then appends the caller's parameters and
 * POSTs the result through HttpRequestTask. makeWebPageRequest instead returns a GET URL with the
 * same fragment but no uid. executeGetHtmlContentHttpRequest fetches any given URL as plain text.
 */
package com.lorbelix.museum.wapi;

import com.google.gson.Gson;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.wapi.bean.UserBean;
import com.lorbelix.museum.wapi.constant.Action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WAPI {
	public final static String WAPI_URL = "http://backend.example/api.php";

	/**
	 * Round-trips through a Gson JSON string; any serialization or parse failure is printed and
	 * yields null.
	 */
	public static JSONObject beanToJSONObject(Object object) {
		JSONObject outcome = null;
		try {
			Gson gson = new Gson();
			String json_string = gson.toJson(object);
			outcome = new JSONObject(json_string);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return outcome;
	}

	/**
	 * Each entry becomes "&key=value" with the value URL-encoded, in the map's iteration order.
	 * The joined text is passed on to the string overload as its params.
	 */
	public static void makeHttpRequest(int action, Map<String, String> map, HttpRequestCallback listener) {
		StringBuffer strParams = new StringBuffer();

		Set<String> set = map.keySet();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = map.get(key);

			String s = String.format("&%s=%s", key, encode(value));
			strParams.append(s);
		}
		makeHttpRequest(action, strParams.toString(), listener);
	}

	/** A value as a form field carries it: UTF-8, URL-encoded, so that '&', '=', '%' and '+' stay in it. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	public static void makeHttpRequest(int action, String params, HttpRequestCallback listener) {
		makeHttpRequest(action, params, null, listener);
	}

	/**
	 * Example: LOGIN with a stored uid of 5 and params "mobile=1" posts
	 * "op=login&action=login&uid=5&mobile=1". With no session the uid part is left out, and null
	 * or empty params add nothing.
	 */
	public static void makeHttpRequest(int action, String params, Object data, HttpRequestCallback listener) {
		String api_params = String.format("%s", apiParameterFromActionId(action));
		UserBean userBean = DataModule.getInstance().getLoginedUserInfo();
		if (userBean != null) {
			api_params = String.format("%s&uid=%d", api_params, userBean.getUid());
		}

		if ((params != null) && (params.length() > 0)) {
			api_params = String.format("%s&%s", api_params, params);
		}

		HttpRequestTask task = new HttpRequestTask(WAPI.WAPI_URL, api_params, listener, data);
		// doInBackground ignores this argument; the URL and body come from the constructor.
		task.execute("");
	}

	public static void executeGetHtmlContentHttpRequest(String url, HttpRequestCallback listener) {
		GetHtmlContentRequestTask task = new GetHtmlContentRequestTask(url, listener);
		task.execute("");
	}

	/**
	 * Example: ABOUT with "id=3" gives WAPI_URL + "?op=cate&action=render&type=about&id=3"; empty
	 * params leave just the fragment.
	 */
	public static String makeWebPageRequest(int action, String params) {
		String url = apiParameterFromActionId(action);
		if ((params != null) && (params.length() > 0)) {
			url = String.format("%s?%s&%s", WAPI.WAPI_URL, url, params);
		}
		else {
			url = String.format("%s?%s", WAPI.WAPI_URL, url);
		}
		return (url);
	}

	/**
	 * Case labels come from Action constants, which must be distinct compile-time values for this
	 * switch to compile.
	 */
	private static String apiParameterFromActionId(int action) {
		String params = null;
		switch (action) {
			case Action.GET_START_PIC: // 初始化
				params = "op=initial&action=getStartPic";
				break;

			case Action.ZXGG_DETAIL:// 新闻动态
				params = "op=cate&action=render&type=news";
				break;

			case Action.ABOUT:// 关于博物馆
				params = "op=cate&action=render&type=about";
				break;

			case Action.UPGRADE:// 检查版本
				params = "op=version&action=check&plat=android";
				break;

			case Action.LOGIN: // 登录
				params = "op=login&action=login";
				break;

			case Action.REGISTER: // 注册
				params = "op=login&action=register";
				break;

			case Action.RESET_PWD: // 重置密码
				params = "op=login&action=resetPwd";
				break;

			case Action.CHANGE_PWD: // 修改密码
				params = "op=login&action=modifyPwd";
				break;

			case Action.VERIFY:// 获取验证码
				params = "op=login&action=getmobilecode";
				break;

			case Action.SHOW_DETAIL_BY_CODE:// 数字展览
				params = "op=cate&action=render&type=reliccode";
				break;

			/* 陈列展览begin */
			case Action.ZJNB:// 陈列展览分类
				params = "op=cate&action=getClassifyByCid&id=137";
				break;

			case Action.GET_DATA_LIST:// 陈列展览列表
				params = "op=cate&action=getListBycatid";
				break;

			case Action.ZJNB_DETAIL:// 陈展展览内容详情
				params = "op=cate&action=renderBycid";
				break;
			/* 陈列展览end */

			/* 数字博物馆begin */
			case Action.GCWW_CATEGORY:// 数字博物馆分类
				params = "op=cate&action=getRelicTypeList";
				break;

			case Action.GCWW_DATA_LIST:// 数字博物馆列表
				params = "op=cate&action=getRelicListByTypeid";
				break;

			case Action.GCWW_DETAIL:// 数字博物馆内容详情
				params = "op=cate&action=render&type=relic";
				break;
			/* 数字博物馆end */

			/* 观展指南begin */
			case Action.ZTFB:// 观展指南大厅列表
				params = "action=getHallList&op=cate";
				break;

			case Action.TJLX:// 观展指南大厅内容详情
				params = "action=render&op=cate&type=recommend";
				break;

			case Action.LCFB:// 观展指南路线列表
				params = "action=getPathList&op=cate";
				break;

			case Action.ZTFB_DETAIL:// 观展指南路线内容详情
				params = "action=render&op=cate&type=hall";
				break;

			case Action.LCFB_DETAIL:// 推荐路线列表
				params = "action=render&op=cate&type=path";
				break;

			case Action.ZXGG:// 推荐路线内容详情
				params = "op=cate&action=getClassifyByCid&id=141";
				break;

			case Action.CGYY:// 预约讲解
				params = "op=order&action=addOrder";
				break;
			/* 观展指南end */

			/* 公众服务begin */
			case Action.GGFW_CATEGORY:// 便民服务列表
				params = "op=cate&action=getClassifyByCid&id=187";
				break;

			case Action.GGFW_DETAIL:// 便民服务内容详情
				params = "op=cate&action=render&type=public";
				break;

			case Action.HDJL:// 评论列表
				params = "action=getUserCommentList&op=usercomment";
				break;

			case Action.HDJL_ADD_MSG:// 用户评论
				params = "action=addUserComment&op=usercomment";
				break;
			/* 公众服务end */

			default:
				// An unlisted action falls back to its number alone, e.g. 42 gives "action=42".
				params = String.format("action=%d", action);
				break;
		}
		return params;
	}
}
