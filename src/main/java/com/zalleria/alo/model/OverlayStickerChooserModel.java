/*
 * Pairs a chooser name with the list of Store items it offers; the fields are public and can also
 * be reached through the getters and setters.
 */
package com.zalleria.alo.model;

import java.util.List;

public class OverlayStickerChooserModel {
public String chooser_name;
public List<Store> overlaystickers;

public OverlayStickerChooserModel() {
}

/**
 * The list reference is kept as given, so later changes the caller makes to that list show up
 * here.
 */
public OverlayStickerChooserModel(String chooser_name, List<Store> overlaystickers) {
    this.chooser_name = chooser_name;
    this.overlaystickers = overlaystickers;
}

public String getChooserName() {
    return chooser_name;
}

public List<Store> getOverlayStickers() {
    return overlaystickers;
}

public void setChooserName(String chooser_name) {
    this.chooser_name = chooser_name;
}

public void setOverlayStickers(List<Store> overlaystickers) {
    this.overlaystickers = overlaystickers;
}
}
