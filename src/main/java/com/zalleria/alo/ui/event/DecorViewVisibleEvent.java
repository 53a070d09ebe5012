/*
 * Event carrying a single public, mutable visibility flag set at construction.
 */
package com.zalleria.alo.ui.event;

public class DecorViewVisibleEvent {
	
	public boolean visible;
	public DecorViewVisibleEvent(boolean v) {
		this.visible = v;
	}
}
