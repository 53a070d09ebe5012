package com.zalleria.alo.common.logger;

/**
 * Passes only the message on: tag and throwable are dropped before the next node, if one is set,
 * gets it.
 */
public class MessageOnlyLogFilter implements LogNode {

    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (mNext != null) {
            mNext.println(android.util.Log.VERBOSE, null, msg, null);
        }
    }
}
