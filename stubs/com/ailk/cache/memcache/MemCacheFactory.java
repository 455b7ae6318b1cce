/* 替代品：wade 客户端的 MemCacheFactory（厂商包不可得），每个缓存名一个 MemCache。 */
package com.ailk.cache.memcache;

import com.ailk.cache.memcache.interfaces.IMemCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemCacheFactory {

	private static final Map<String, IMemCache> CACHES = new ConcurrentHashMap<String, IMemCache>();

	private MemCacheFactory() {
	}

	public static IMemCache getCache(String cacheName) {
		return CACHES.computeIfAbsent(cacheName, name -> new MemCache());
	}
}
