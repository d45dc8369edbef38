package com.minebex.utils;

/**
 * Result kinds of a task or request, each with the message shown when the server gave none.
 */
public enum RetError {
	NONE("操作成功"),
	ERROR("操作失败，请稍后再试！"),
	NETWORK_ERROR("网络连接失败，请检查网络！"),
	API_INTERFACE("数据错误，请稍后再试！");

	final String message;

	RetError(String message) {
		this.message = message;
	}
}
