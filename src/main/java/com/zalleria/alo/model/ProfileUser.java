/*
 * User profile as bound by Gson: each field is filled from the JSON key in its SerializedName and
 * read or replaced through plain getters and setters.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileUser {

    /**
     * Values expected in gender; the field itself is a plain String and is not checked against
     * them.
     */
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_OTHERS = "others";

    /**
     * Expose marks the field for Gson setups that skip fields without it; every field here carries
     * it.
     */
    @Expose
    @SerializedName("uid")
    private String uid;

    /**
     * JSON name_display lands here, the only key whose name differs from its field.
     */
    @Expose
    @SerializedName("name_display")
    private String nameDisplay;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("whatsup")
    private String whatsup;

    /**
     * Gson builds this class through its no-argument constructor, so a response without like or
     * dislike leaves them at 0.
     */
    @Expose
    @SerializedName("like")
    private int like = 0;

    @Expose
    @SerializedName("dislike")
    private int dislike = 0;

    @Expose
    @SerializedName("property")
    private User.Property property;

    @Expose
    @SerializedName("setting")
    private User.Setting setting;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNameDisplay() {
        return nameDisplay;
    }

    public void setNameDisplay(String nameDisplay) {
        this.nameDisplay = nameDisplay;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getWhatsup() {
        return whatsup;
    }

    public void setWhatsup(String whatsup) {
        this.whatsup = whatsup;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public int getDislike() {
        return dislike;
    }

    public void setDislike(int dislike) {
        this.dislike = dislike;
    }

    public User.Property getProperty() {
        return property;
    }

    public void setProperty(User.Property property) {
        this.property = property;
    }

    public User.Setting getSetting() {
        return setting;
    }

    public void setSetting(User.Setting setting) {
        this.setting = setting;
    }
}
