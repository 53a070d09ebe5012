/*
 * Contract for a Google login helper: account picking, starting and stopping, and listener
 * registration.
 */
package com.zalleria.alo.util;

import android.app.Activity;

public interface GplusLoginCallback{
    void pickAccount(Activity activity);
    String getAccountName();
    void start();
    void stop();
    boolean isWorking();
    void addAuthEvent(GplusLoginEvent evt);
    void removeAuthEvent(GplusLoginEvent evt);
    void removeAuthEvents();
}
