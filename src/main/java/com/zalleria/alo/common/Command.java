package com.zalleria.alo.common;

/**
 * A request that runs when execute() is called.
 */
public interface Command {
    void execute();
}
