package com.zalleria.alo.model;

/**
 * Profile summary of another user as shown in lists and chat headers. Subclasses say which icon
 * and which fields a search matches.
 */
public abstract class BaseUserInfo {

    private String uId;
    private String displayname;
    private int likeCount;
    private int disLikeCount;
    private String whatsup;
    private String region;

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setDisLikeCount(int disLikeCount) {
        this.disLikeCount = disLikeCount;
    }

    public void setWhatsup(String whatsup) {
        this.whatsup = whatsup;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public abstract String getIconImgUrl();

    public abstract String[] getSearchField();
}
