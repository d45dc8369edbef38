/*
 * Serializable pair of public image and text strings, read and written directly.
 */
package com.lorbelix.museum.wapi.bean;

import java.io.Serializable;

/**
 * 轮播图
 */
public class PictureBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String image;
	public String text;
}
