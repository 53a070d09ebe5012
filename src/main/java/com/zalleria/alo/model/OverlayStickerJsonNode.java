/*
 * Holds a node together with the key names used to read overlay sticker data. The constructor
 * stores the node and then resolves two lists, the palette set and the goods set, through
 * getPublish. getPublish takes the id found under publish for a key and returns the list stored
 * under item at that id, so both lists depend on the publish and item sections agreeing.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.b.h.a_2;
import com.fasterxml.jackson.b.m;

public class OverlayStickerJsonNode extends JsonNodeData{

    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String TIMESTAMP = "timestamp";
    public static final String NAME = "name";
    public static final String FREE = "free";
    public static final String PALETTE = "palette";

    public static final String COLOR_FILTER = "color_filter";
    public static final String PALETTE_SET = "palette_set";
    public static final String GOODS_SET = "goods_set";
    public static final String OVERLAY_STICKER = "overlay_sticker";

    public static final String LIST = "list";
    public static final String GOODS = "goods";
    public static final String BULLET = "bullet";

    public static final String SALE_PRICE = "sale_price";
    public static final String PRICE = "price";
    public static final String DAYS = "days";

    /**
     * Sticker uses this key to keep its property node.
     */
    public static final String PROPERTY = "property.json";

    public static final String PROPERTY_PART = "part";
    public static final String PROPERTY_MIME = "mime_type";
    public static final String PROPERTY_ENGINE = "engine_version";
    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_FLOATING = "floating";
    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_HEIGHT = "height";
    public static final String PROPERTY_WEIGHT = "weight";


    /**
     * Both arrays are resolved once, in the constructor, and are not refreshed if node changes
     * later.
     */
    public a_2 paletteSetArray;
    public a_2 goodsSetArray;

    public OverlayStickerJsonNode(m jsonNode) {
        node = jsonNode;
        // This must run after node is assigned, because getPublish reads node; a null node leaves
        // both arrays null.
        setOptionalJsonNode();
    }

    @Override
    public void setOptionalJsonNode() {
        paletteSetArray = getPublish(PALETTE_SET);
        goodsSetArray = getPublish(GOODS_SET);
    }

    public m getItemNode() {
        return node.b("item");
    }

    public a_2 getPaletteSetArray() {
        return paletteSetArray;
    }

    public a_2 getGoodsSetArray() {
        return goodsSetArray;
    }

    // Resolves the published list id for the key and returns that item's list
    private a_2 getPublish(String key) {
        if(node == null)
            return null;
        // If the value found under item at that id is not an a_2, the cast throws
        // ClassCastException.
        String listId = node.b("publish").b(key).e();
        return (a_2) node.b("item").b(listId).b(LIST);
    }
}
