/*
 * Base for Redis caches that registers pub/sub listeners in RedisCacheFactory under cacheName and
 * a subscribe id. Unsubscribing detaches channels and drops the registration once it is empty.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

/**
 * 
 * <p>
 * Description:<br>
 * redis操作通用类
 * </p>
 */
public abstract class RedisCache implements IRedisCache {
	protected String cacheName;

	@Override
	public void unsubscribe(String subscribeId, String... channels) throws Exception {
		AbstractPubSubListener pubSub = RedisCacheFactory.getPubSubListener(subscribeId);
		// An unknown subscribe id is ignored.
		if (pubSub == null) {
			return;
		}
		for (String strChannel : channels) {
			if(pubSub != null  && pubSub.isSubscribed()){
				pubSub.unsubscribe(new String[] { strChannel });
			}
		}
		// Passing no channels unsubscribes from all of them.
		if(channels.length == 0){
			pubSub.unsubscribe();
		}
		// The registration is removed after a full unsubscribe, or once the last channel is gone.
		if (channels.length == 0 || !pubSub.isSubscribed()) {
			RedisCacheFactory.removePubSubListener(cacheName,subscribeId);
		}
	}

	public void subscribe(AbstractPubSubListener listener, String subscribeId) {
		RedisCacheFactory.addPubSubListener(cacheName, subscribeId, listener);
	}

}
