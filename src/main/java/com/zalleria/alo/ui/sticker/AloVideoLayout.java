/*
 * Host that looks up choosers by id, selects one, and supplies their Context.
 */
package com.zalleria.alo.ui.sticker;

import android.content.Context;

public interface AloVideoLayout extends OnAloVideoItemClickListener {

    AloVideoChooser findChooser(String chooserId);
    void select(AloVideoChooser chooser);
    Context getContext();

}
