/*
 * Base for subscribe listeners; onMessage is abstract, so every subclass must handle channel
 * messages.
 */
package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅消息处理，由使用方继承并实现onMessage
 */
public abstract class AbstractPubSubListener extends JedisPubSub {

	@Override
	public abstract void onMessage(String channel, String message);
}
