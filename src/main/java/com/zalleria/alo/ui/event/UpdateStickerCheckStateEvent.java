/*
 * Empty event with an explicit no-argument constructor and no state.
 */
package com.zalleria.alo.ui.event;

public class UpdateStickerCheckStateEvent {
	public UpdateStickerCheckStateEvent() {}
}
