package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.common.Command;
import com.zalleria.alo.manager.AndroidContext;

public abstract class RestBaseCommand implements Command {
    /**
     * Reads the base URL from the app preferences, else the default_rest_url setting. An empty value throws
     * IllegalArgumentException instead of returning a blank URL.
     */
    protected String defaultRestUrl() {
        String url = SoftFactory.get().getApplicationPrefs().getString("app_rest_url",
                AndroidContext.instance().getApplication().getString(R.string.default_rest_url));
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("REST server url is not available. please, try to set the rest server url first.");
        }
        return url;
    }
}
