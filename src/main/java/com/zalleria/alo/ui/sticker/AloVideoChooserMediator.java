/*
 * Keeps the check state of an item in step between an overlay chooser and the user's own chooser,
 * since both may list the same FxItem. A check made in one chooser is copied to the other only if
 * the layout finds that chooser and it reports the entry as contained. The copy uses the other
 * chooser's own matching entry. A separate map from item id to chooser is filled and emptied by
 * callers through the sync map methods.
 */
package com.zalleria.alo.ui.sticker;

import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.model.ModelEntry;
import com.zalleria.alo.model.ModelResult;
import com.zalleria.alo.model.MyFxItem;

import java.util.HashMap;

public class AloVideoChooserMediator {

    /**
     * Keyed by FxItem id, so adding a second chooser for the same id replaces the first.
     */
    private HashMap<String, AloVideoChooser> mCurrentOverlayMap = new HashMap<>();
    private AloVideoLayout mAloVideoLayout;

    public AloVideoChooserMediator(AloVideoLayout aloVideoLayout){
        mAloVideoLayout = aloVideoLayout;
    }

    /**
     * The entry's model must be an FxItem and any chooser found must be an AloVideoSyncChooser, or
     * the casts throw ClassCastException; initiators of any other type change nothing.
     */
    public void setItemCheck(AloVideoSyncChooser initiatedChooser, ModelEntry<?> entry, boolean check){

        FxItem fxItem = (FxItem)entry.getModel();

        if(initiatedChooser.getChooserType() == AloVideoChooser.CHOOSER_TYPE_VIDEO_OVERLAY){
            //When Overlay check

            if(fxItem instanceof MyFxItem) {
                // Only MyFxItem entries are mirrored, into the chooser registered under the fixed
                // my-chooser id.
                AloVideoSyncChooser myChooser = (AloVideoSyncChooser)mAloVideoLayout.findChooser(AloVideoChooser.CHOOSER_ID_MY_CHOOSER);
                if(myChooser!=null) {
                    ModelResult result = myChooser.contains(entry);
                    // The entry found in the other chooser is the one checked, not the initiator's
                    // entry.
                    if(result.exist) {
                        myChooser.setChecked(result.entry, check);
                    }
                }
            }

        }else if(initiatedChooser.getChooserType() == AloVideoChooser.CHOOSER_TYPE_MY_CHOOSER){
            //When MyChooser Check
            AloVideoSyncChooser overlayChooser = (AloVideoSyncChooser) mAloVideoLayout.findChooser(fxItem.getPaletteId());
            // The target chooser is the one whose id equals the item's palette id.
            if(overlayChooser!=null) {
                ModelResult result = overlayChooser.contains(entry);
                if(result.exist) {
                    overlayChooser.setChecked(result.entry, check);
                }
            }
        }
    }

    public void addSyncMap(AloVideoChooser chooser, ModelEntry<FxItem> entry) {
        mCurrentOverlayMap.put(entry.getModel().getId(), chooser);
    }

    public AloVideoChooser removeSyncMap(ModelEntry<FxItem> entry) {
        AloVideoChooser result = mCurrentOverlayMap.remove(entry.getModel().getId());
        return result;

    }

    /**
     * A null entry gives false, while the other map methods would throw on a null entry.
     */
    public boolean containsSync(ModelEntry<FxItem> entry) {
        if(entry == null) return false;
        return mCurrentOverlayMap.containsKey(entry.getModel().getId());
    }

    /**
     * Returns null when the item id is not mapped.
     */
    public AloVideoSyncChooser getSyncChooser(ModelEntry<?> entry) {
        FxItem item = (FxItem)entry.getModel();
        String id = item.getId();
        AloVideoSyncChooser chooser = (AloVideoSyncChooser)mCurrentOverlayMap.get(id);
        return chooser;
    }

    public int getSyncMapSize(){
        return mCurrentOverlayMap.size();
    }

    public void clearSyncMap(){
        mCurrentOverlayMap.clear();
    }
}
