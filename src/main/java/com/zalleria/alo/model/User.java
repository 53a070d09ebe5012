/*
 * Gson model of the signed-in user, with nested Property and Setting objects for location and
 * settings. Primitive fields (emailVerified, the birth parts, ageMin, like, dislike) fall back to
 * false or 0 when their keys are missing, while strings and the nested objects stay null. update
 * overwrites this object in place with what a ProfileUser carries and leaves account fields such
 * as id, email, the names other than the display name and the birth date as they were. The
 * remaining methods are plain getters and setters that do no checks.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as sent in "user_info" of the auth response and kept in the app prefs by
 * ChatSoftService. Keys follow the snake_case names the profile and chat messages use for the
 * same fields.
 */
public class User {

    @Expose
    @SerializedName("uid")
    private String uid;

    /**
     * Sign-in id, paired with id_type as text; update never changes either of them.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("id_type")
    private String idType;

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * A missing key leaves false, so absent and unverified cannot be told apart.
     */
    @Expose
    @SerializedName("email_verified")
    private boolean emailVerified;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("name_first")
    private String nameFirst;

    @Expose
    @SerializedName("name_last")
    private String nameLast;

    @Expose
    @SerializedName("name_display")
    private String nameDisplay;

    /**
     * The birth date is split into three ints; a missing part stays 0, which a reader must treat
     * as absent, not as a real year, month or day.
     */
    @Expose
    @SerializedName("birth_year")
    private int birthYear;

    @Expose
    @SerializedName("birth_month")
    private int birthMonth;

    @Expose
    @SerializedName("birth_day")
    private int birthDay;

    /**
     * Stays 0 when the key is missing.
     */
    @Expose
    @SerializedName("age_min")
    private int ageMin;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("whatsup")
    private String whatsup;

    /**
     * like and dislike are counts held as ints; update overwrites both from the profile.
     */
    @Expose
    @SerializedName("like")
    private int like;

    @Expose
    @SerializedName("dislike")
    private int dislike;

    /**
     * Null until the JSON or update supplies one; update keeps an existing value when the profile
     * has none.
     */
    @Expose
    @SerializedName("property")
    private Property property;

    /**
     * Same rule as property: update replaces it only with a non-null profile setting.
     */
    @Expose
    @SerializedName("setting")
    private Setting setting;

    /**
     * Takes over the fields a profile response carries. property and setting are replaced only
     * when the profile has them, so they stay non-null for the screens that read them.
     */
    public void update(ProfileUser profile) {
        // These fields are copied as given, so a null uid, display name, gender or whatsup in the
        // profile replaces the stored value; only property and setting are guarded against null.
        uid = profile.getUid();
        nameDisplay = profile.getNameDisplay();
        gender = profile.getGender();
        whatsup = profile.getWhatsup();
        like = profile.getLike();
        dislike = profile.getDislike();
        if (profile.getProperty() != null) {
            property = profile.getProperty();
        }
        if (profile.getSetting() != null) {
            setting = profile.getSetting();
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public String getNameDisplay() {
        return nameDisplay;
    }

    public void setNameDisplay(String nameDisplay) {
        this.nameDisplay = nameDisplay;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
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

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    /**
     * Where the user is: country, city, locale and time zone.
     */
    public static class Property {

        @Expose
        @SerializedName("country_code")
        private String countryCode;

        @Expose
        @SerializedName("country_name")
        private String countryName;

        @Expose
        @SerializedName("city_name")
        private String cityName;

        /**
         * Locale and time zone are kept as the plain strings the server sent, with no parsing.
         */
        @Expose
        @SerializedName("locale")
        private String locale;

        @Expose
        @SerializedName("timezone")
        private String timezone;

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }
    }

    /**
     * The user's settings; allow_screenshot is "on" or "off".
     */
    public static class Setting {

        /**
         * Kept as text, so callers must compare strings such as "on" rather than read a boolean.
         */
        @Expose
        @SerializedName("allow_screenshot")
        private String allowScreenshot;

        public String getAllowScreenshot() {
            return allowScreenshot;
        }

        public void setAllowScreenshot(String allowScreenshot) {
            this.allowScreenshot = allowScreenshot;
        }
    }
}
