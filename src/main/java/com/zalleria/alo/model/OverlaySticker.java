/*
 * Describes one overlay sticker: id, name, part, three relative measures, version, two URIs, MIME
 * type, price and a floating flag. The fields are public and also reachable through getters and
 * setters, which read and write the same fields, so either route may be used. Nothing is checked
 * or converted on the way in.
 */
package com.zalleria.alo.model;

public class OverlaySticker {
    public int stickerid       ;
    public String stickername  ;
    public String part         ;
    public float relativewidth ;
    public float relativeheight;
    public float relativesize  ;
    public String version      ;
    public String uri          ;
    public String thumb_uri    ;
    public String mime_type    ;
    public int price           ;
    public boolean floating    ;

    /**
     * Leaves every field at its default: 0 for numbers, null for strings, false for floating.
     */
    public OverlaySticker() {}

    /**
     * Arguments follow the field order, so swapping two of the floats or the two URIs still
     * compiles but stores values in the wrong fields.
     */
    public OverlaySticker(int stickerid, String stickername, String part,
                          float relativewidth, float relativeheight, float relativesize,
                          String version, String uri, String thumb_uri,
                          String mime_type, int price, boolean floating) {
        this.stickerid = stickerid;
        this.stickername = stickername;
        this.part = part;
        this.relativewidth = relativewidth;
        this.relativeheight = relativeheight;
        this.relativesize = relativesize;
        this.version = version;
        this.uri = uri;
        this.thumb_uri = thumb_uri;
        this.mime_type = mime_type;
        this.price = price;
        this.floating = floating;
    }
    public int getStickerid() {
        return this.stickerid;
    }
    public void setStickerid(int newStickerID) {
        this.stickerid = newStickerID;
    }
    /**
     * Accessor names use camel case while the fields are all lower case or snake case, for example
     * getThumbUri for thumb_uri.
     */
    public String getStickerName() { return this.stickername; }
    public void setStickerName(String newStickerName) { this.stickername = newStickerName; }
    public String getPart() {
        return this.part;
    }
    public void setPart(String newPart) {
        this.part = newPart;
    }
    public float getRelativeWidth() { return this.relativewidth; }
    public void setRelativeWidth(float newRelativeWidth) { relativewidth = newRelativeWidth; }
    public float getRelativeHeight() { return this.relativeheight; }
    public void setRelativeHeight(float newRelativeHeight) { relativeheight = newRelativeHeight; }
    public float getRelativeSize() { return this.relativesize; }
    public void setRelativeSize(float newRelativeSize) { relativesize = newRelativeSize; }
    public String getVersion() { return this.version; }
    public void setVersion(String newVersion) { version = newVersion; }
    public String getUri() { return this.uri; }
    public void setUri(String newUri) { uri = newUri; }
    public String getThumbUri() { return this.thumb_uri; }
    public void setThumbUri(String newThumbUri) { thumb_uri = newThumbUri; }
    public String getMimeType() { return this.mime_type; }
    public void setMimeType(String newMimeType) { mime_type = newMimeType; }
    public int getPrice() { return this.price; }
    public void setPrice(int newPrice) { price = newPrice; }
    public boolean getFloating() { return this.floating; }
    public void setFloating(boolean newFloating) { floating = newFloating; }
};
