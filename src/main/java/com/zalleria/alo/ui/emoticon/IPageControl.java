/*
 * Contract for a page indicator holding a page count and the current page index, each settable.
 */
package com.zalleria.alo.ui.emoticon;

public interface IPageControl {
	public void setPageSize(int pageSize);
	public int getPageSize();
	public void setPageIndex(int index);
	public int getCurrentPageIndex();
}
