/*
 * Callback that fills a new RandomChatSpec during newSpec and returns whether it is valid.
 */
package com.zalleria.alo.network;

public interface RandomChatSpecFactory
{
    boolean buildSpec(RandomChatSpec spec);
}
