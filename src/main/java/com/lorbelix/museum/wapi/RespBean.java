package com.lorbelix.museum.wapi;

/**
 * The status part of an api answer: code "c" (0 is success) and message "m".
 */
public class RespBean {
	private int code;
	private String errMsg;

	public void setCode(int code) {
		this.code = code;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return this.errMsg;
	}

	public boolean isSuccess() {
		return (this.code == 0);
	}
}
