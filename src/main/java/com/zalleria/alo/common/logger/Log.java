package com.zalleria.alo.common.logger;

/**
 * Entry of the log chain: messages go to the node set with setLogNode. Priorities are those of
 * android.util.Log.
 */
public class Log {

    private static LogNode sLogNode;

    public static void setLogNode(LogNode node) {
        sLogNode = node;
    }

    /**
     * Dropped while no node is set.
     */
    public static void println(int priority, String tag, String msg, Throwable tr) {
        if (sLogNode != null) {
            sLogNode.println(priority, tag, msg, tr);
        }
    }
}
