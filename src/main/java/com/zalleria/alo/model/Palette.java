/*
 * Builds a palette from a Jackson node by copying six fields; list is kept as a raw node and
 * serialized first, under the key list.
 */
package com.zalleria.alo.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

@JsonPropertyOrder({"list"})
public class Palette extends BaseFxCommon {

    @JsonProperty("list")
    private JsonNode list = null;

    // type, id, timestamp, name and memo must each be present, or get returns null and the chained
    // call throws; a missing list just stores null.
    public Palette(JsonNode jsonNode) {

        setType(jsonNode.get("type").asText());
        setId(jsonNode.get("id").asText());
        setTimestamp(jsonNode.get("timestamp").asLong());
        setName(jsonNode.get("name").asText());
        setMemo(jsonNode.get("memo").asText());
        setList(jsonNode.get("list"));

    }

    @JsonProperty("list")
    public JsonNode getList() {
        return list;
    }

    @JsonProperty("list")
    public void setList(JsonNode list) {
        this.list = list;
    }

}
