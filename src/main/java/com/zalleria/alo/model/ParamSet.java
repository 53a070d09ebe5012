/*
 * Pairs a display label with its Gson value.
 */
package com.zalleria.alo.model;

import com.google.gson.JsonElement;

public class ParamSet {
	public String display;
	public JsonElement item;

	public ParamSet(String display, JsonElement item) {
		this.display = display;
		this.item = item;
	}
}
