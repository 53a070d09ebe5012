/*
 * Abstract base for store items, holding type, id, timestamp, name and a free flag. All five are
 * written together by setDataItem, which Filter and Sticker call from their constructors.
 * Subclasses must implement setOptionalData.
 */
package com.zalleria.alo.model;

public abstract class Store {
    private String itemType;
    private String itemId;
    private String itemTimestamp;
    private String itemName;
    private boolean itemFree;



    /**
     * Until this runs, the getters return null and false.
     */
    public void setDataItem(String itemType, String itemId, String itemTimestamp, String itemName, boolean itemFree){
        this.itemType = itemType;
        this.itemId = itemId;
        this.itemTimestamp = itemTimestamp;
        this.itemName = itemName;
        this.itemFree = itemFree;
    }

    public String getItemType() {
        return itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemTimestamp() {
        return itemTimestamp;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean getItemFree() {
        return itemFree;
    }

    public abstract void setOptionalData();
}
