package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.common.Command;

public abstract class RestBaseCommand implements Command {
    /**
     * Reads the base URL from the app preferences. A missing or empty value throws
     * IllegalArgumentException instead of returning a blank URL.
     */
    protected String defaultRestUrl() {
        String url = SoftFactory.get().getApplicationPrefs().getString("app_rest_url", "");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("REST server url is not available. please, try to set the rest server url first.");
        }
        return url;
    }
}
