/*
 * Builds a goods set view from one catalogue node. It copies the common fields into BaseFxCommon
 * and keeps the node itself for data(). The annotated accessors bind the same keys the constructor
 * reads.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class Goods extends BaseFxCommon {

    private JsonNode node;

    private ArrayNode bullet = null;
    private Integer days;
    private Integer price;
    private Integer saleprice;
    private ArrayNode list = null;

    /**
     * Missing numeric fields become 0 through asInt(), not null. bullet and list are cast to
     * ArrayNode, so the node must carry both as arrays; a missing or non-array value makes the
     * cast throw ClassCastException.
     */
    public Goods(JsonNode node) {
        setType(node.path(FxItemList.TYPE).asText());
        setId(node.path(FxItemList.ID).asText());
        setTimestamp(node.path(FxItemList.TIMESTAMP).asLong());
        setName(node.path(FxItemList.NAME).asText());
        setMemo(node.path(FxItemList.MEMO).asText());

        this.node = node;
        bullet = (ArrayNode) node.path(FxItemList.BULLET);
        days = node.path(FxItemList.DAYS).asInt();
        price = node.path(FxItemList.PRICE).asInt();
        saleprice = node.path(FxItemList.SALE_PRICE).asInt();
        list = (ArrayNode) node.path(FxItemList.LIST);
    }

    @JsonProperty(FxItemList.BULLET)
    public ArrayNode getBullet() {
        return bullet;
    }

    @JsonProperty(FxItemList.BULLET)
    public void setBullet(ArrayNode bullet) {
        this.bullet = bullet;
    }

    @JsonProperty(FxItemList.DAYS)
    public Integer getDays() {
        return days;
    }

    @JsonProperty(FxItemList.DAYS)
    public void setDays(Integer days) {
        this.days = days;
    }

    @JsonProperty(FxItemList.PRICE)
    public Integer getPrice() {
        return price;
    }

    @JsonProperty(FxItemList.PRICE)
    public void setPrice(Integer price) {
        this.price = price;
    }

    @JsonProperty(FxItemList.SALE_PRICE)
    public Integer getSalePrice() {
        return saleprice;
    }

    @JsonProperty(FxItemList.SALE_PRICE)
    public void setSalePrice(Integer saleprice) {
        this.saleprice = saleprice;
    }

    @JsonProperty(FxItemList.LIST)
    public ArrayNode getList() {
        return list;
    }

    @JsonProperty(FxItemList.LIST)
    public void setList(ArrayNode list) {
        this.list = list;
    }

    /**
     * Returns the node given to the constructor. Later edits to it do not update the fields copied
     * at construction.
     */
    public JsonNode data() {
        return this.node;
    }
}
