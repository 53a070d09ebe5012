/*
 * Base for services that keep the factory passed at construction, while getSoftFactory returns
 * whichever factory is registered globally.
 */
package com.zalleria.alo;

/**
 * Abstraction for Soft Service
 */
public abstract class SoftService {

    protected SoftFactory mFactory;

    public SoftService(SoftFactory factory) {
        mFactory = factory;
    }

    public static SoftFactory getSoftFactory() {
        return SoftFactory.get();
    }
}
