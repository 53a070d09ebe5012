/*
 * Mutable pair of a star value kept as text and a checked flag, with no validation on either.
 */
package com.zalleria.alo.model;

public class GiftInfo {
    private String star;
    private boolean checked;

    public GiftInfo(String star, boolean checked) {
        this.star = star;
        this.checked = checked;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
