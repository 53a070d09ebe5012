package com.zalleria.alo.common.logger;

/**
 * One link of the log chain that Log sends its messages down.
 */
public interface LogNode {
    void println(int priority, String tag, String msg, Throwable tr);
}
