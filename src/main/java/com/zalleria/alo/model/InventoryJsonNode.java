/*
 * Wraps a Jackson tree and exposes its top-level item node; no derived fields are computed from
 * it.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.databind.JsonNode;

public class InventoryJsonNode extends JsonNodeData{

	public static final String ITEM = "item";

	public static final String END = "end";

	public InventoryJsonNode(JsonNode node) {
		this.node = node;
	}

	/* Root 의 item */
	public JsonNode getItemNode() {
		// path returns a missing node, never null, when the tree has no item key.
		return node.path(ITEM);
	}

	@Override
	public void setOptionalJsonNode() {

	}

}
