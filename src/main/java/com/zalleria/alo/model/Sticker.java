/*
 * Builds a sticker item from a node the same way Filter does, and also keeps the node under the
 * property.json key. The palette, goods id and end time are set afterwards through setters.
 * hasInventory reports whether an end time has been set. getRemnantTime turns that end time, given
 * in epoch milliseconds, into a coarse label for the remaining time, or returns expired.
 */
package com.zalleria.alo.model;

import android.os.AsyncTask;

import com.fasterxml.jackson.b.m;

public class Sticker extends Store {


    private String itemPalette;
    private String itemGoodsId;
    /**
     * The end time is a string of epoch milliseconds. Null means the sticker has no inventory, and
     * an empty string gives an empty remaining time.
     */
    private String itemEnd;

    private m itemProperty;

    public static final String EXPIRED = "expired";

    private static final String MINUTE = "1 minute";
    private static final String MINUTES = " minutes";
    private static final String HOURS = " hours";
    private static final String DAYS = " days";
    private static final String ERROR = "Error";

    public Sticker(m mainNode) {
        setDataItem(mainNode.b("type").e(),
                mainNode.b("id").e(),
                mainNode.b("timestamp").e(),
                mainNode.b("name").e(),
                mainNode.b("free").h());

        itemProperty = mainNode.b(OverlayStickerJsonNode.PROPERTY);
    }

    @Override
    public void setOptionalData() {

    }

    public void setitemGoodsId(String itemGoodsId) {
        this.itemGoodsId = itemGoodsId;
    }

    public void setItemPalette(String itemPalette) {
        this.itemPalette = itemPalette;
    }

    public void setItemEnd(String itemEnd) {
        this.itemEnd = itemEnd;
    }

    public m getProperty() {
        return itemProperty;
    }

    public String getItemPalette() {
        return itemPalette;
    }

    public boolean hasInventory() {
        return itemEnd != null;
    }

    public String getItemGoodsId() {
        return itemGoodsId;
    }

    /**
     * Call this only when hasInventory is true: a null itemEnd throws NullPointerException at
     * isEmpty, and text that is not a number throws NumberFormatException.
     */
    public String getRemnantTime() {
        String remnantTime;
        if (itemEnd.isEmpty()) {
            remnantTime = "";
        } else {
            long now = System.currentTimeMillis();
            long remnantTimeLong = Long.parseLong(itemEnd) - now;
            if (remnantTimeLong > 0) {
                remnantTime = getRemantTimeString(remnantTimeLong);
            } else {
                remnantTime = EXPIRED;
            }
        }
        return remnantTime;
    }

    /**
     * The unit is chosen by the largest whole amount; for example 5,400,000 ms gives days 0 and
     * hours 1, which yields "1 hours".
     */
    private String getRemantTimeString(long remnantTime) {
        String remnantTimeString = ERROR;
        long milliSeconds = remnantTime;
        long seconds = milliSeconds / 1000;
        long minutes = milliSeconds / 60000;
        long hours = milliSeconds / 3600000;
        long days = milliSeconds / 86400000;
        if (days > 0) {
            remnantTimeString = days + DAYS;
        } else if (hours > 0) {
            remnantTimeString = hours + HOURS;
        } else if (minutes > 1) {
            remnantTimeString = minutes + MINUTES;
        } else if (seconds > 0) {
            remnantTimeString = MINUTE;
        } else {
            new LoadItemData();

            // Any remaining time under 1000 ms counts as expired.
            remnantTimeString = EXPIRED;
        }

        return remnantTimeString;
    }

    private class LoadItemData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }


    }
}
