/*
 * Base for wrappers of a Jackson tree: subclasses assign node and fill any derived fields in
 * setOptionalJsonNode, and the helpers here search that tree.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public abstract class JsonNodeData {

	public static final String SUCCESS = "success";
	public static final String ITEM = "item";
	public static final String PUBLISH = "publish";

	protected JsonNode node;

	public abstract void setOptionalJsonNode();

	public JsonNode getRootNode() {
		return this.node;
	}

	/**
	 * findPath matches the first field with this name at any depth; when none exists it gives a
	 * missing node, not null.
	 */
	public JsonNode getChildNode(final String child) {
		return getRootNode().findPath(child);
	}

	/**
	 * The child must be an array, otherwise the cast throws ClassCastException.
	 */
	public ArrayNode getArrayNode(final String parent, final String child) {
		return (ArrayNode) getChildNode(parent).path(child);
	}

}
