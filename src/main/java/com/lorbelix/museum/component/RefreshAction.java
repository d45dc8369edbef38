/*
 * Names the kinds of list refresh: none, pull-to-refresh, load-more and load error.
 */
package com.lorbelix.museum.component;

public enum RefreshAction {
	NONE,
	PULLTOREFRESH,
	LOADMORE,
	LOADERROR
}
