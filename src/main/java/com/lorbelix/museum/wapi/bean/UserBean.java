package com.lorbelix.museum.wapi.bean;

/**
 * The logged-in user, as login/login answers it.
 */
public class UserBean {
	private int uid;
	private String mobile;

	public int getUid() {
		return this.uid;
	}

	public String getMobile() {
		return this.mobile;
	}
}
