/*
 * Bridges java.util.logging to the Android log. publish turns each record into one line of text,
 * appending the stack trace when a throwable is attached. getPriority maps the record's level onto
 * an Android priority.
 */
package com.zalleria.alo.common.logger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A java.util.logging handler that writes the records of a Logger to android.util.Log under one
 * tag, at the Android priority matching the record's level.
 */
public class LogHandler extends Handler {

    private final String mTag;

    public LogHandler(String tag) {
        mTag = tag;
    }

    @Override
    public void publish(LogRecord record) {
        String msg = record.getMessage();
        if (record.getThrown() != null) {
            msg = msg + "\n" + android.util.Log.getStackTraceString(record.getThrown());
        }
        android.util.Log.println(getPriority(record.getLevel()), mTag, msg == null ? "" : msg);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    private static int getPriority(Level level) {
        int value = level.intValue();
        // Levels are compared by their int values, so levels between the named ones fall to the
        // next lower one: CONFIG (700) is below INFO (800) but not below FINE (500), so it logs as
        // DEBUG, and FINER (400) and FINEST (300) log as VERBOSE.
        if (value >= Level.SEVERE.intValue()) {
            return android.util.Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return android.util.Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return android.util.Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return android.util.Log.DEBUG;
        }
        return android.util.Log.VERBOSE;
    }
}
