/*
 * Wraps a received JSON object and reads its chat, sticker or pen fields. When a field is absent
 * or unreadable, the readers return an empty string, or null for the pen object, instead of
 * throwing.
 */
package com.zalleria.alo.ui.event;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerMessageEvent {

	private JSONObject body;
	
	public PeerMessageEvent(JSONObject json) {
		this.body = json;
	}
	
	public JSONObject getBody() {
		return body;
	}
	
	public String getType() {
		// A body that has chat or sticker as well as pen is classed as chat. A body with none of
		// these keys gives an empty string.
		if (getBody().has("chat") || getBody().has("sticker")) {
			return "chat";
		} else if (getBody().has("pen")) {
			return "pen";
		}
		
		return "";
	}
	
	public String getChat() {
		if (getBody().has("chat")) {
			try {
				return body.getString("chat");
			} catch (JSONException e) {}
			
		}
		
		return "";
	}
	
	public String getSticker() {
		if (getBody().has("sticker")) {
			try {
				return body.getString("sticker");
			} catch (JSONException e) {
				
			}
		}
		
		return "";
	}
	
	/**
	 * This needs pen to hold an object with a cmd key; otherwise it yields an empty string.
	 */
	public String getPenCommand() {
		if (body.has("pen")) {
			try {
				return body.getJSONObject("pen").getString("cmd");
			} catch (JSONException e) {
				
			}
		}
		
		return "";
	}
	
	public JSONObject getPenObject() {
		if (body.has("pen")) {
			try {
				return body.getJSONObject("pen");
			} catch (JSONException e) {
				
			}
		}
		
		return null;
	}
	
}
