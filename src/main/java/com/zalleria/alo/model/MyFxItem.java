/*
 * Decorates an FxItem with an end time: each override here forwards to the wrapped item, and the
 * remnant read from the end node is kept on this wrapper. isExpired and getRemnantTimeString
 * compare that end time with System.currentTimeMillis, so it is treated as epoch milliseconds.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.databind.JsonNode;

public class MyFxItem extends FxItem {

	public static final String EXPIRED = "expired";

	/**
	 * Millisecond units for the remaining-time text.
	 */
	private static final long TIME_SECOND = 1000;
	private static final long TIME_MINUTE = TIME_SECOND * 60;
	private static final long TIME_HOUR = TIME_MINUTE * 60;
	private static final long TIME_DAY = TIME_HOUR * 24;

	private static final String DAYS = " days";
	private static final String HOURS = " hours";
	private static final String MINUTES = " minutes";
	private static final String MINUTE = "1 minute";

	private Long remnant;
	private FxItem item;

	private MyFxItem(final FxItem item, final JsonNode endNode) {
		this.item = item;

		// A missing end field leaves remnant null, which isExpired treats as expired; a
		// non-numeric value gives 0 through asLong.
		final JsonNode remnantNode = endNode.get("end");
		if(remnantNode != null) {
			this.setRemnantTime(remnantNode.asLong());
		}
	}

	public static MyFxItem wrap(FxItem item, final JsonNode endNode) {
		return new MyFxItem(item, endNode);
	}

	@Override
	public String getType() {
		return this.item.getType();
	}

	@Override
	public void setType(String type) {
		this.item.setType(type);
	}

	@Override
	public String getId() {
		return this.item.getId();
	}

	@Override
	public void setId(String id) {
		this.item.setId(id);
	}

	@Override
	public Long getTimestamp() {
		return this.item.getTimestamp();
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.item.setTimestamp(timestamp);
	}

	@Override
	public String getName() {
		return this.item.getName();
	}

	@Override
	public void setName(String name) {
		this.item.setName(name);
	}

	@Override
	public String getMemo() {
		return this.item.getMemo();
	}

	@Override
	public void setMemo(String memo) {
		this.item.setMemo(memo);
	}

	@Override
	public Boolean getFree() {
		return this.item.getFree();
	}

	@Override
	public void setFree(Boolean free) {
		this.item.setFree(free);
	}

	@Override
	public JsonNode getProperty() {
		return this.item.getProperty();
	}

	@Override
	public void setProperty(JsonNode property) {
		this.item.setProperty(property);
	}

	@Override
	public JsonNode getProperty(String key) {
		return this.item.getProperty(key);
	}

	@Override
	public void setPaletteId(String paletteId) {
		this.item.setPaletteId(paletteId);
	}

	@Override
	public String getPaletteId() {
		return this.item.getPaletteId();
	}

	public Long getRemnantTime() {
		return remnant;
	}

	public void setRemnantTime(Long remnant) {
		this.remnant = remnant;
	}

	/**
	 * Expired when no end time is set or when the end time is now or already past.
	 */
	public boolean isExpired() {
		if (remnant == null)
			return true;

		long now = System.currentTimeMillis();
		long left = remnant - now;

		return left <= 0 ? true : false;
	}

	public String getRemnantTimeString() {
		long now = System.currentTimeMillis();
		long remain = (remnant - now);

		// Uses whole units, largest first: 2 days 5 hours gives "2 days", 3 hours 59 minutes gives
		// "3 hours", and 45 minutes gives "45 minutes".
		if (remain / TIME_DAY > 0) {
			return (remain / TIME_DAY) + DAYS;
		} else if (remain / TIME_HOUR > 0) {
			return (remain / TIME_HOUR) + HOURS;
		} else if (remain / TIME_MINUTE > 1) {
			return (remain / TIME_MINUTE) + MINUTES;
		} else if (remain / TIME_SECOND > 0) {
			return MINUTE;
		}

		// Less than one second left, or a time past the end, returns the EXPIRED text.
		return EXPIRED;
	}
}
