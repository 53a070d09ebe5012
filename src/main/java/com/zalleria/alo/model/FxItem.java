/*
 * Jackson model of an effect item with a free flag and the content of its property.json node. When
 * that node declares version 1.1, setProperty picks from its properties array the entry whose
 * engine_version matches and caches it. getProperty then reads from that entry, or from the whole
 * node when none was cached. paletteId is excluded from JSON and set in code.
 */
package com.zalleria.alo.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

@JsonPropertyOrder({
    "free",
    "property.json"
})
public class FxItem extends BaseFxCommon {

    @JsonProperty("free")
    private Boolean free;
    @JsonProperty("property.json")
    private JsonNode property;

    // Carries no Jackson annotation or accessor, so only setProperty fills it.
    private JsonNode properties;

    @JsonIgnore
    private String paletteId;

    @JsonProperty("free")
    public Boolean getFree() {
        return free;
    }

    @JsonProperty("free")
    public void setFree(Boolean free) {
        this.free = free;
    }

    @JsonProperty("property.json")
    public JsonNode getProperty() {
        return property;
    }

    @JsonProperty("property.json")
    public void setProperty(JsonNode property) {
        this.property = property;

        // version 1.1 keeps one property set per engine version; pick the matching one
        if (property != null) {
            // path returns a missing node instead of null, and asText gives an empty string for
            // it, so a node without version skips the selection.
            String engineVersion = property.path("version").asText();
            if (engineVersion.equals("1.1")) {
                JsonNode properties = property.path("properties");
                Iterator<JsonNode> iter = properties.iterator();
                while (iter.hasNext()) {
                    JsonNode node = iter.next();
                    String version = node.path("engine_version").asText();
                    // Example: if properties holds entries with engine_version 1.0 and 1.1, the
                    // second is cached. With no match, the field keeps its earlier value.
                    if (version.equals(engineVersion)) {
                        this.properties = node;
                        break;
                    }
                }
            }
        }
    }

    // A null or empty version returns the whole chosen node. Otherwise it returns the named child,
    // which is a missing node rather than null when absent.
    public JsonNode getProperty(String version) {
        if (this.properties != null) {
            return TextUtils.isEmpty(version)? this.properties: this.properties.path(version);
        }

        return TextUtils.isEmpty(version)? this.property: this.property.path(version);
    }

    public void setPaletteId(String paletteId) {
        this.paletteId = paletteId;
    }
    public String getPaletteId() {
        return this.paletteId;
    }

}
