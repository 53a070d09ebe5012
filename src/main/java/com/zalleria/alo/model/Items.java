/*
 * Wraps a Jackson tree holding a catalog and resolves two arrays in the constructor. For palette
 * sets and for goods sets, the publish object names which entry under item to use, and that
 * entry's list array is stored in a public field. The getters return those stored fields; calling
 * setOptionalJsonNode again resolves both arrays anew from node.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class Items extends JsonNodeData{

	/**
	 * Field names used in item JSON; the code here reads only PALETTE_SET, GOODS_SET and LIST.
	 */
	public static final String NAME = "name";
	public static final String TIMESTAMP = "timestamp";
	public static final String ID = "id";
	public static final String PALETTE = "palette";
	public static final String PALETTE_SET = "palette_set";
	public static final String BULLET = "bullet";
	public static final String LIST = "list";
	public static final String PRICE = "price";
	public static final String SALE_PRICE = "sale_price";
	public static final String PROPERTIES = "properties";
	public static final String PROPERTY = "property.json";
	public static final String PROPERTY_FLOATING = "floating";
	public static final String PROPERTY_HEIGHT = "height";
	public static final String PROPERTY_WIDTH = "width";
	public static final String PROPERTY_WEIGHT = "weight";
	public static final String PROPERTY_ENGINE = "engine_version";
	public static final String PROPERTY_VERSION = "version";
	public static final String PROPERTY_MIME = "mime_type";
	public static final String PROPERTY_PART = "part";
	public static final String TYPE = "type";
	public static final String OVERLAY_STICKER = "overlay_sticker";
	public static final String COLOR_FILTER = "color_filter";
	public static final String DAYS = "days";
	public static final String GOODS_SET = "goods_set";
	public static final String GOODS = "goods";
	public static final String FREE = "free";

	public ArrayNode paletteSetArray;
	public ArrayNode goodsSetArray;

	/**
	 * A null tree is accepted: getPublish then returns null, so both arrays stay null.
	 */
	public Items(final JsonNode jsonNode) {
		this.node = jsonNode;
		setOptionalJsonNode();
	}

	@Override
	public void setOptionalJsonNode() {
		this.paletteSetArray = getPublish(PALETTE_SET);
		this.goodsSetArray = getPublish(GOODS_SET);
	}

	/* Root 의 item */
	public JsonNode getItemNode() {
		return node.path(ITEM);
	}

	public ArrayNode getPaletteSetArray() {
		return paletteSetArray;
	}

	public ArrayNode getGoodsSetArray() {
		return goodsSetArray;
	}

	private ArrayNode getPublish(final String type) {
		if(node == null) {
			return null;
		}
		// Two-step lookup: for example publish.palette_set = "p1" leads to item.p1.list.
		final String publishItemKey = node.path(JsonNodeData.PUBLISH).path(type).asText();
		// The target must be a JSON array; a missing or non-array node yields null.
		final JsonNode list = node.path(JsonNodeData.ITEM).path(publishItemKey).path(LIST);
		return list.isArray() ? (ArrayNode) list : null;
	}

}
