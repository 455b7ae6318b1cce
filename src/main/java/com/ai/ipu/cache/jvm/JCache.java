/*
 * Keeps values in one concurrent map and optional expiry instants in a second map with the same
 * keys. Expiry is lazy: it is checked only when get reads a key, and keyExists goes through get,
 * so it also purges expired entries.
 */
package com.ai.ipu.cache.jvm;

import com.ai.ipu.cache.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于jvm内存的缓存，只适用于单个jvm
 */
public class JCache implements ICache {

	private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();
	// 到期时间(毫秒)
	private final Map<Object, Long> expireTimes = new ConcurrentHashMap<Object, Long>();

	@Override
	public boolean put(Object key, Object value) {
		// Dropping any earlier expiry makes a plain put never expire, even if the key previously
		// had a timeout.
		expireTimes.remove(key);
		values.put(key, value);
		return true;
	}

	@Override
	public boolean put(Object key, Object value, int secondTimeout) {
		values.put(key, value);
		// secondTimeout is widened to long before multiplying, so 3,000,000 seconds gives
		// 3,000,000,000 ms without int overflow.
		expireTimes.put(key, System.currentTimeMillis() + secondTimeout * 1000L);
		return true;
	}

	@Override
	public Object get(Object key) {
		Long expireTime = expireTimes.get(key);
		if (expireTime != null && expireTime <= System.currentTimeMillis()) {
			remove(key);
		}
		return values.get(key);
	}

	@Override
	public boolean remove(Object key) {
		expireTimes.remove(key);
		return values.remove(key) != null;
	}

	@Override
	public void clear() {
		expireTimes.clear();
		values.clear();
	}

	@Override
	public boolean keyExists(String key) {
		return get(key) != null;
	}

	@Override
	public void close() {
		// 数据保存在jvm内，无连接需要释放
	}
}
