package com.zalleria.alo.ui.sticker;

import com.zalleria.alo.model.ModelEntry;

/**
 * Receives the item clicks of the choosers.
 */
public interface OnAloVideoItemClickListener {
    void onAloVideoItemClick(AloVideoChooser chooser, ModelEntry<?> modelEntry);
}
