package com.zalleria.alo.common.logger;

/**
 * Writes each message to android.util.Log, then hands it to the next node if one is set.
 */
public class LogWrapper implements LogNode {

    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = msg;
        if (tr != null) {
            text = (msg == null ? "" : msg + "\n") + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, text == null ? "" : text);

        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }
}
