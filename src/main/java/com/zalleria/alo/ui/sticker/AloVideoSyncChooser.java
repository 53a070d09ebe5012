/*
 * Mirrors check changes into the mediator's sync map: checking adds the entry with this chooser as
 * owner, unchecking removes it, and isSyncItemChecked asks the mediator. Entries must hold FxItem
 * models, since both paths cast them.
 */
package com.zalleria.alo.ui.sticker;

import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.util.AppLog;

public abstract class AloVideoSyncChooser extends AloVideoChooser {
    protected AloVideoChooserMediator mMediator;

    public AloVideoSyncChooser(AloVideoLayout parent, AloVideoChooserMediator mediator) {
        super(parent);
        mMediator = mediator;
    }

    public void setSyncCheck(ModelEntry<?> item, boolean check) {
        final String id = ((FxItem) item.getModel()).getId();
        AppLog.d("[ALO]", "setSyncCheck check: " + check  + " id: " + id);
        if (check) {
            mMediator.addSyncMap(this, (ModelEntry<FxItem>) item);
        } else {
            mMediator.removeSyncMap((ModelEntry<FxItem>) item);
        }
    }

    public boolean isSyncItemChecked(ModelEntry<FxItem> item) {
        return mMediator.containsSync(item);
    }
}
