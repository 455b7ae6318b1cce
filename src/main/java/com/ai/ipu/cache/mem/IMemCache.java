/*
 * Extends the general cache contract with counters that raise or lower the number stored under a
 * key, by one or by a given step, and return it as a long.
 */
package com.ai.ipu.cache.mem;

import com.ai.ipu.cache.ICache;

/**
 * MemCache缓存接口
 */
public interface IMemCache extends ICache {

	long incr(String cacheKey);

	long incr(String cacheKey, int inc);

	long decr(String cacheKey);

	long decr(String cacheKey, int inc);
}
