/*
 * Wraps the parsed JSON root of an announcement list reply and converts its list array into
 * HistoryModel entries. Construct it with the root, call build, then read getAnnouncementList;
 * clear drops both the root and the entries.
 */
package com.zalleria.alo.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AnnouncementApiResponse {

	
	private JsonObject mRoot;
	
	private ArrayList<HistoryModel> mAnnouncementList;
	
	public AnnouncementApiResponse(JsonObject root){
		mRoot = root;
		mAnnouncementList = new ArrayList<HistoryModel>();
	}
	
	public boolean isSuccess(){
		// Gson returns null for a missing key, so a root without success makes this call fail
		// rather than return false.
		return mRoot.get("success").getAsBoolean();
	}
	
	public JsonObject getJson(){
		return mRoot;
	}
	
	public void setJson(JsonObject root){
		mRoot = root;
	}

	private JsonArray getList(){
		return mRoot.getAsJsonArray("list");
	}
	
	public ArrayList<HistoryModel> getAnnouncementList(){
		return mAnnouncementList;
	}
	
	/**
	 * After clear the root is null, so isSuccess and build need setJson first.
	 */
	public void clear(){
		mRoot = null;
		mAnnouncementList.clear();
	}
	
	
	/**
	 * Appends to the list, so calling build twice on the same root adds every entry twice.
	 */
	public AnnouncementApiResponse build(){
		
		JsonArray list = getList();
		if(list == null || list.size() <= 0){
			return this;
		}		
		
		for( JsonElement el : list){
			
			// Each element must be a JSON object; the cast fails on anything else.
			JsonObject obj = (JsonObject) el;
			
			if(obj == null){
				continue;
			}
			
			String tid = obj.get("tid").getAsString();
			long timestamp = obj.get("timestamp").getAsLong();
			String type	= obj.get("type").getAsString();
			HistoryModel model = new HistoryModel(tid, timestamp, type);
			// Every converted entry gets state 100.
			model.setState(100);
			
			// For type announcement, the entry is renamed announcement_public and takes message
			// and the optional url from object. Other types keep their type and only get the
			// display name.
			JsonObject _object = obj.has("object") && !obj.get("object").isJsonNull() ? (JsonObject)obj.get("object") : null;
			
			if( _object != null ){	
				model.setDisplayName(_object.get("display_name").getAsString());
				if( type.equals("announcement") ){
					model.setType("announcement_public");
					model.setMessage(_object.get("message").getAsString());
					if( _object.has("url")){
						model.setAnnouncementUrl(_object.get("url").getAsString());
					}
				}
			}
			mAnnouncementList.add(model);
		}
		return this;
	}

}
