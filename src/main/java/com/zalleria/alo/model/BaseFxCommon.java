package com.zalleria.alo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fields shared by every entry of the item catalogue (palettes, goods and fx items), read by
 * Jackson under the catalogue's key names. timestamp is boxed, so it stays null when absent.
 */
public abstract class BaseFxCommon {

    @JsonProperty(FxItemList.TYPE)
    private String type;
    @JsonProperty(FxItemList.ID)
    private String id;
    @JsonProperty(FxItemList.TIMESTAMP)
    private Long timestamp;
    @JsonProperty(FxItemList.NAME)
    private String name;
    @JsonProperty(FxItemList.MEMO)
    private String memo;

    @JsonProperty(FxItemList.TYPE)
    public String getType() {
        return type;
    }

    @JsonProperty(FxItemList.TYPE)
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty(FxItemList.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(FxItemList.ID)
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty(FxItemList.TIMESTAMP)
    public Long getTimestamp() {
        return timestamp;
    }

    @JsonProperty(FxItemList.TIMESTAMP)
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty(FxItemList.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(FxItemList.NAME)
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty(FxItemList.MEMO)
    public String getMemo() {
        return memo;
    }

    @JsonProperty(FxItemList.MEMO)
    public void setMemo(String memo) {
        this.memo = memo;
    }
}
