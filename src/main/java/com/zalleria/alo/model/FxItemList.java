/*
 * Wraps a parsed fxitem catalogue JSON tree and turns id lists in it into FxItem and Goods
 * objects. Its "item" object maps ids to item nodes, and its "publish" object names the ids of set
 * nodes. create() captures both sub-objects once. palettes() and goods() resolve a published set
 * into item nodes on first use and cache it, and the lookup methods scan those cached lists.
 * getFxItemAsModelEntry() and getMyFxItemAsModelEntry() both dereference the per-user
 * MyFxItemList, so updateMyFxItems() must be called before either runs.
 */
package com.zalleria.alo.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalleria.alo.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FxItemList {

    public static final String LIST = "list";
    public static final String ID = "id";
    public static final String PUBLISH = "publish";
    public static final String ITEM = "item";
    public static final String SUCCESS = "success";
    public static final String PALETTE_SET = "palette_set";// fxitem set
    public static final String GOODS_SET = "goods_set";// fxitem set

    public static final String PRICE = "price";
    public static final String TYPE = "type";
    public static final String PROPERTIES = "properties";
    public static final String NAME = "name";
    public static final String TIMESTAMP = "timestamp";
    public static final String MEMO = "memo";
    public static final String FREE = "free";
    public static final String BULLET = "bullet";
    public static final String DAYS = "days";
    public static final String SALE_PRICE = "sale_price";

    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_HEIGHT = "height";
    public static final String PROPERTY_PART = "part";
    public static final String PROPERTY_ENGINE = "engine_version";
    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_MIME = "mime_type";
    public static final String PROPERTY_WEIGHT = "weight";
    public static final String PROPERTY_FLOATING = "floating";

    /**
     * Root of the response. publish and item below are its sub-objects taken by path(), so an
     * absent key yields a missing node rather than null.
     */
    private JsonNode node;
    private JsonNode publish;
    private JsonNode item;

    /**
     * Filled on the first call to palettes() or goods() and then reused. They are never rebuilt,
     * so later changes to the tree are not seen.
     */
    private List<JsonNode> palettes, goods;
    private MyFxItemList myFxItems;

    private FxItemList(JsonNode n) {
        this.node = n;
    }

    /**
     * Returns null instead of an instance when init() fails. A null tree makes node.path throw,
     * and init catches and logs that.
     */
    public static FxItemList create(JsonNode n) {
        return new FxItemList(n).init();
    }

    private FxItemList init() {
        try {
            this.publish = node.path(PUBLISH);
            this.item = node.path(ITEM);
        } catch (Exception e) {
            AppLog.e("[ALO]", "failed to parse fxitem list.", e);
            return null;
        }
        return this;
    }

    /**
     * True only for a non-null tree whose "success" field reads as true. A missing field gives
     * asBoolean() false.
     */
    public boolean validate() {
        return node != null && success() ? true : false;
    }

    public boolean success() {
        JsonNode n = node.path(SUCCESS);
        return n != null && n.asBoolean();
    }

    /**
     * path() never returns null, so an unknown key gives a missing node, which iterates as empty.
     */
    public JsonNode publish(String key) {
        return publish.path(key);
    }

    public JsonNode item(String itemid) {
        return item.path(itemid);
    }

    public List<JsonNode> palettes() {
        if (palettes == null) palettes = set(PALETTE_SET);
        return palettes;
    }

    public List<JsonNode> goods() {
        if (goods == null) goods = set(GOODS_SET);
        return goods;
    }

    /**
     * Resolves a published set in three hops. The publish entry for pkey gives a set id, that
     * item's "list" holds {id} stubs, and each stub id is looked up again in the item map.
     * Example: publish.palette_set = "p1" and item.p1.list = [{id:"a"},{id:"b"}] give [item.a,
     * item.b] in that order. A stub id with no item entry adds a missing node, not null.
     */
    private List<JsonNode> set(String pkey) {
        JsonNode n;
        List<JsonNode> list = new ArrayList<JsonNode>();

        for (Iterator<JsonNode> iter = item(publish(pkey).asText()).path(LIST).iterator(); iter.hasNext();) {
            n = iter.next();
            list.add(item(n.path(ID).asText()));
        }
        return list;
    }

    /**
     * Converts each {id} stub in the "list" array of list to an FxItem through the item map,
     * numbering entries 0, 1, 2… in array order. A tree that Jackson cannot bind to FxItem throws
     * JsonProcessingException, and the partial result is lost.
     */
    public List<ModelEntry<FxItem>> fxitems(JsonNode list) throws JsonProcessingException {

        JsonNode n;
        String id;
        List<ModelEntry<FxItem>> fxitems = new ArrayList<ModelEntry<FxItem>>();

        int idx = 0;
        ObjectMapper om = new ObjectMapper();
        for (Iterator<JsonNode> iter = list.path(LIST).iterator(); iter.hasNext();) {
            n = iter.next();
            id = n.path(ID).asText();
            n = item(id);
            fxitems.add(new ModelEntry<FxItem>(idx++, om.treeToValue(n, FxItem.class)));
        }
        return fxitems;
    }

    /**
     * 取到palette下所有的fxitem
     */
    public List<ModelEntry<FxItem>> getFxItemAsModelEntry(JsonNode list) throws JsonProcessingException {

        // Each FxItem is tagged with the palette's own id. cached is true when myFxItems is empty,
        // and then every lookup is skipped and the item is added bare. Otherwise an item with a
        // user entry for the same id is wrapped with it through MyFxItem.wrap.
        JsonNode n, nn;
        String id;
        List<ModelEntry<FxItem>> fxitems = new ArrayList<ModelEntry<FxItem>>();

        int idx = 0;
        ObjectMapper om = new ObjectMapper();
        // Uses get rather than path, so the palette node must have an "id" field; otherwise get
        // returns null and asText() throws.
        String paletteId = list.get(FxItemList.ID).asText();
        boolean cached = myFxItems.isEmpty();
        for (Iterator<JsonNode> iter = list.path(LIST).iterator(); iter.hasNext();) {
            n = iter.next();
            id = n.path(ID).asText();
            FxItem fxi = om.treeToValue(item(id), FxItem.class);
            fxi.setPaletteId(paletteId);

            nn = cached ? null : myFxItems.item(id);
            fxitems.add(new ModelEntry<FxItem>(idx++, nn == null ? fxi : MyFxItem.wrap(fxi, nn)));
        }

        return fxitems;
    }

    /**
     * 取到我的fxitem
     */
    public List<ModelEntry<FxItem>> getMyFxItemAsModelEntry() throws JsonProcessingException {

        // Returns the shared immutable empty list here, so callers must not add to the result.
        if (myFxItems.isEmpty()) return Collections.emptyList();

        JsonNode n, nn;
        List<ModelEntry<FxItem>> list = new ArrayList<ModelEntry<FxItem>>();

        int idx = 0;
        ObjectMapper om = new ObjectMapper();
        // Walks the user's item object field by field. Each key is an fxitem id resolved in the
        // catalogue, and each value is the user's own data handed to MyFxItem.wrap.
        Iterator<Map.Entry<String, JsonNode>> iter = myFxItems.item().fields();
        Map.Entry<String, JsonNode> e;
        while (iter.hasNext()) {
            e = iter.next();
            FxItem fxi = om.treeToValue(item(e.getKey()), FxItem.class);

            // The palette is found by scanning every cached palette list. An item that belongs to
            // no palette gets no palette id.
            nn = getPaletteByFxItem(fxi);
            if (nn != null) fxi.setPaletteId(nn.path(ID).asText());

            list.add(new ModelEntry<FxItem>(idx++, MyFxItem.wrap(fxi, e.getValue())));
        }

        return list;
    }

    public void updateMyFxItems(MyFxItemList list) {
        myFxItems = list;
    }

    /**
     * Returns the first palette node, in set order, whose "list" holds a stub with the item's id.
     * Returns null when the id is empty or nothing matches. The search is linear in the total
     * number of stubs.
     */
    public JsonNode getPaletteByFxItem(FxItem fxi) {

        Iterator<JsonNode> iter;
        Iterator<JsonNode> iter_fxi;
        JsonNode n;
        JsonNode nn;

        List<JsonNode> list = palettes();

        String id = fxi.getId();
        if (TextUtils.isEmpty(id)) {
            AppLog.e("[ALO]", "getPaletteByFxItem() has invalid fxitem id.");
            return null;
        }

        for (iter = list.iterator(); iter.hasNext();) {
            n = iter.next();
            for (iter_fxi = n.path(LIST).iterator(); iter_fxi.hasNext();) {
                nn = iter_fxi.next();
                if (id.equals(nn.path(ID).asText())) return n;
            }
        }

        return null;
    }

    /**
     * Same scan as getPaletteByFxItem, but over the goods set. It wraps the matching set node in a
     * new Goods on each call.
     */
    public Goods getGoodsByFxItem(FxItem fxi) {

        Iterator<JsonNode> iter;
        Iterator<JsonNode> iter_fxi;
        JsonNode n;
        JsonNode nn;

        List<JsonNode> list = goods();

        String id = fxi.getId();
        if (TextUtils.isEmpty(id)) {
            AppLog.e("[ALO]", "getGoodsByFxItem() has invalid fxitem id.");
            return null;
        }

        for (iter = list.iterator(); iter.hasNext();) {
            n = iter.next();
            for (iter_fxi = n.path(LIST).iterator(); iter_fxi.hasNext();) {
                nn = iter_fxi.next();
                if (id.equals(nn.path(ID).asText())) return new Goods(n);
            }
        }

        return null;
    }

    /**
     * Looks the id up directly in the item map, not in the goods set, so any catalogue entry can
     * come back as Goods. An absent id gives a missing node and therefore null.
     */
    public Goods getGoodsById(String id) {

        if (TextUtils.isEmpty(id)) {
            AppLog.e("[ALO]", "getGoodsById() has invalid fxitem id.");
            return null;
        }
        JsonNode n = item(id);
        return n != null && !n.isMissingNode() ? new Goods(n) : null;
    }

    /**
     * Indexes the cached goods list in set order. An index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Goods getGoodsById(int idx) {
        JsonNode n = goods().get(idx);
        return n != null ? new Goods(n) : null;
    }
}
