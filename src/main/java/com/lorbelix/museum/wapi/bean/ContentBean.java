package com.lorbelix.museum.wapi.bean;

/**
 * An item of a list: an article, a relic, a hall.
 */
public class ContentBean {
	private int id;
	private String title;
	private String thumb;
	private String desc;
	private String time;
	private String level;
	private Integer star;// 星级, null when the server gives none

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getThumb() {
		return this.thumb;
	}

	public String getDesc() {
		return this.desc;
	}

	public String getTime() {
		return this.time;
	}

	public String getLevel() {
		return this.level;
	}

	public Integer getStar() {
		return this.star;
	}
}
