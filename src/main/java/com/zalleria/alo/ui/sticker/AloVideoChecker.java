/*
 * Contract for a chooser that keeps a checked state per model entry, finds matching entries, and
 * reports or clears what is checked.
 */
package com.zalleria.alo.ui.sticker;

import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;

import java.util.List;

public interface AloVideoChecker {
    boolean isChecked(ModelEntry<?> entry);
    void setChecked(ModelEntry<?> entry, boolean checked);
    ModelResult contains(ModelEntry<?> entry);
    List<ModelEntry<?>> getCheckedObjects();
    boolean hasCheckedObjects();
    void clearCheck();
}
