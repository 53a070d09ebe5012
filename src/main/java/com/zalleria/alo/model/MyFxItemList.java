/*
 * Wraps a Jackson response and reads its item node once, at creation; validate checks the success
 * flag, and item lookups go through that stored node.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalleria.alo.util.AppLog;

public final class MyFxItemList {

    public static final String ITEM = "item";
    public static final String SUCCESS = "success";
    public static final String END = "end";

    private JsonNode node;
    private JsonNode item;

    private MyFxItemList(final JsonNode node) {
        this.node = node;
    }

    /**
     * Returns null instead of a list when init fails, for example when node is null and path
     * throws.
     */
    public static MyFxItemList create(final JsonNode node) {
        return new MyFxItemList(node).init();
    }

    private MyFxItemList init() {
        try {
            item = node.path(ITEM);
        } catch (Exception e) {
            AppLog.e("[ALO]", "failed to parse my fxitem list.", e);
            return null;
        }
        return this;
    }

    public boolean validate() {
        return node != null && success();
    }

    public boolean success() {
        // path never yields null; a missing success field reads as false.
        final JsonNode success = node.path(SUCCESS);
        return success != null && success.asBoolean();
    }

    public JsonNode item() {
        return item;
    }

    public JsonNode item(final String key) {
        return item.path(key);
    }

    public boolean isEmpty() {
        // A missing item node has size 0, so it also counts as empty.
        return item == null || item.size() == 0;
    }
}
