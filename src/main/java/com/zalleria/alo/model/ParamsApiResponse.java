/*
 * Wraps a Gson response holding age, gender, region, language and interest sections, each with a
 * list array. build copies the first four into maps from display label to value and collects the
 * keywords array of each interest entry. The lookup methods return null until build has run.
 */
package com.zalleria.alo.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ParamsApiResponse {

	private JsonObject mRoot;

	public ParamsApiResponse(JsonObject root) {
		mRoot = root;
	}

	/**
	 * A missing success key makes get return null, and this call then throws.
	 */
	public boolean isSuccess() {
		return mRoot.get("success").getAsBoolean();
	}

	public JsonObject getJson() {
		return mRoot;
	}

	/**
	 * Swapping the root does not touch maps already built from the previous one.
	 */
	public void setJson(JsonObject json) {
		mRoot = json;
	}

	public JsonObject getAge() {
		return mRoot.getAsJsonObject("age");
	}
	public JsonObject getGender() {
		return mRoot.getAsJsonObject("gender");
	}
	public JsonObject getRegion() {
		return mRoot.getAsJsonObject("region");
	}
	public JsonObject getLanguage() {
		return mRoot.getAsJsonObject("language");
	}
	public JsonObject getInterest() {
		return mRoot.getAsJsonObject("interest");
	}

	public JsonElement getAgeValue(String display) {
		return mAgeMap.get(display);
	}
	public JsonElement getGenderValue(String display) {
		return mGenderMap.get(display);
	}
	public JsonElement getRegionValue(String display) {
		return mRegionMap.get(display);
	}
	public JsonElement getLanguageValue(String display) {
		return mLanguageMap.get(display);
	}

	/**
	 * Empties the four maps but leaves the interest list as it is.
	 */
	public void clear(){
		mAgeMap.clear();
		mGenderMap.clear();
		mRegionMap.clear();
		mLanguageMap.clear();
	}

	public LinkedHashMap<String, JsonElement> getAgeMap() {
		return mAgeMap;
	}
	public LinkedHashMap<String, JsonElement> getGenderMap() {
		return mGenderMap;
	}
	public LinkedHashMap<String, JsonElement> getRegionMap() {
		return mRegionMap;
	}
	public LinkedHashMap<String, JsonElement> getLanguageMap() {
		return mLanguageMap;
	}
	public List<JsonArray> getInterestList() {
		return mInterestList;
	}

	/**
	 * These initializers run before the constructor body even though they are declared after it,
	 * so the maps exist from construction.
	 */
	private LinkedHashMap<String, JsonElement> mAgeMap = new LinkedHashMap<String, JsonElement>();
	private LinkedHashMap<String, JsonElement> mGenderMap = new LinkedHashMap<String, JsonElement>();
	private LinkedHashMap<String, JsonElement> mRegionMap = new LinkedHashMap<String, JsonElement>();
	private LinkedHashMap<String, JsonElement> mLanguageMap = new LinkedHashMap<String, JsonElement>();
	private List<JsonArray> mInterestList = new ArrayList<JsonArray>();

	/**
	 * Every section and its list must exist, and each age, gender, region and language entry needs
	 * a string display; otherwise a Gson call throws partway through, leaving the earlier sections
	 * filled.
	 */
	public ParamsApiResponse build(){

		JsonArray list;
		JsonObject object;
		String display;
		JsonElement value;

		// age
		list = getAge().getAsJsonArray("list");
		for(JsonElement e : list){
			object = e.getAsJsonObject();
			display = object.get("display").getAsString();
			value = object.get("value");
			// Insertion order follows the list; a repeated display label replaces the earlier
			// value but keeps its first position.
			mAgeMap.put(display, value);
		}

		// gender
		list = getGender().getAsJsonArray("list");
		for(JsonElement e : list){
			object = e.getAsJsonObject();
			display = object.get("display").getAsString();
			value = object.get("value");
			mGenderMap.put(display, value);
		}

		// region
		list = getRegion().getAsJsonArray("list");
		for(JsonElement e : list){
			object = e.getAsJsonObject();
			display = object.get("display").getAsString();
			value = object.get("value");
			mRegionMap.put(display, value);
		}

		// language
		list = getLanguage().getAsJsonArray("list");
		for(JsonElement e : list){
			object = e.getAsJsonObject();
			display = object.get("display").getAsString();
			value = object.get("value");
			mLanguageMap.put(display, value);
		}

		// interest
		list = getInterest().getAsJsonArray("list");
		for(JsonElement e : list){
			object = e.getAsJsonObject();
			JsonArray keywords = object.get("keywords").getAsJsonArray();
			// A second build appends every keywords array again, whereas map entries are just
			// overwritten.
			mInterestList.add(keywords);
		}

		return this;
	}

}
