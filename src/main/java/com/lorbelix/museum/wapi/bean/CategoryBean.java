package com.lorbelix.museum.wapi.bean;

/**
 * A category: a page group, a news or service tab, a relic type, a floor.
 */
public class CategoryBean {
	private int id;
	private String name;
	private String image;

	public int getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getImage() {
		return this.image;
	}
}
