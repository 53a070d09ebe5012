package com.zalleria.alo.ui.sticker;

import java.util.List;

/**
 * A HostMultiSelector that keeps at most one selection: selecting a position clears the others.
 */
public class HostSingleSelector extends HostMultiSelector {

    public HostSingleSelector() {
    }

    @Override
    public void setSelected(int position, long id, boolean selected) {
        if (selected) {
            List<Integer> selectedPositions = getSelectedPositions();
            for (int selectedPosition : selectedPositions) {
                if (selectedPosition != position) {
                    super.setSelected(selectedPosition, id, false);
                }
            }
        }
        super.setSelected(position, id, selected);
    }
}
