/*
 * Builds a store item from a node by passing the values under the keys type, id, timestamp, name
 * and free into the shared Store fields, and keeps a palette string that is set afterwards.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.b.m;

public class Filter extends Store {

    private String itemPalette;

    public Filter(m mainNode) {
        setDataItem(mainNode.b("type").e(),
                mainNode.b("id").e(),
                mainNode.b("timestamp").e(),
                mainNode.b("name").e(),
                mainNode.b("free").h());
    }


    /**
     * Filter has no optional data to load, so this override is empty.
     */
    @Override
    public void setOptionalData() {

    }

    public void setItemPalette(String itemPalette) {
        this.itemPalette = itemPalette;
    }

    public String getItemPalette() {
        return itemPalette;
    }
}
