/*
 * Event carrying the FxItem sticker that is given at construction.
 */
package com.zalleria.alo.ui.event;

import com.zalleria.alo.model.FxItem;

public class BuyStickerEvent {
	
	private FxItem mSticker;
	public BuyStickerEvent(FxItem sticker) {
		mSticker = sticker;
	}
	
	public FxItem getSticker() {
		return mSticker;
	}
}
