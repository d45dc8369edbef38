/*
 * Carries the data of an upgrade check: version number and name, a link, a force flag and a warn
 * text, each set and read through plain accessors with no checks or defaults.
 */
package com.lorbelix.museum.wapi.bean;

/**
 * Api的“应用服务器/升级检测”对应的Bean
 * 
 */
public class ClientUpdateBean {
	private Integer verno;// 新版本号
	private String vername; // 新版本名称
	private String link;// 链接网址
	/**
	 * Boxed, so it stays null until set.
	 */
	private Integer force;// 强制更新标识
	private String warn;

	public void setVerno(Integer verno) {
		this.verno = verno;
	}

	public Integer getVerno() {
		return this.verno;
	}

	public void setVername(String vername) {
		this.vername = vername;
	}

	public String getVername() {
		return this.vername;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}

	public void setForce(Integer force) {
		this.force = force;
	}

	public Integer getForce() {
		return this.force;
	}

	public void setWarn(String warn) {
		this.warn = warn;
	}

	public String getWarn() {
		return this.warn;
	}
}
