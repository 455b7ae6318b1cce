/*
 * Adapts a named memcache client to IMemCache, with keys cast to String before they are passed on.
 * Every operation except close fetches the client from MemCacheFactory by cacheName and forwards
 * the call. No client is held, so there is no call order to keep.
 */
package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.mem.IMemCache;
import com.ailk.cache.memcache.MemCache;
import com.ailk.cache.memcache.MemCacheFactory;

/**
 * <p>
 * Description:<br>
 * MemCache实现缓存
 * </p>
 */
public class WadeMemCache implements IMemCache {

	/**
	 * 客户端配置文件中的缓存名
	 */
	private String cacheName;

	public WadeMemCache(String cacheName) {
		this.cacheName = cacheName;
	}
	
	@Override
	public boolean put(Object key, Object value) throws Exception {
		boolean result = false;
		try {
			// A non-String key fails the cast with ClassCastException, which is not caught; only
			// NullPointerException is handled, and then false is returned.
			result = getIMemCache().set((String) key, value);
		} catch (NullPointerException e) {
			// An empty key logs the key message first, and the value message below is logged in
			// either case.
			if(StringUtil.isEmpty((String)key)){
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败",e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败",e);
		}
		return result;
	}

	@Override
	public Object get(Object key) throws Exception {
		return getIMemCache().get((String) key);
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return getIMemCache().delete((String) key);
	}

	@Override
	public void clear() throws Exception {
		// The client is cast to MemCache here, so clear works only when the factory returns that
		// type.
		if (getIMemCache() != null) {
			((MemCache) getIMemCache()).clear();
		}
	}

	@Override
	public boolean keyExists(String cacheKey) {
		return getIMemCache().keyExists(cacheKey);
	}

	@Override
	public boolean put(Object key, Object value, int secondTimeout)throws Exception {
		// The timeout is passed through in seconds; unlike the two-argument put, a
		// NullPointerException here is not caught.
		return getIMemCache().set((String) key, value, secondTimeout);
	}

	@Override
	public long incr(String cacheKey) {
		return getIMemCache().incr(cacheKey);
	}

	@Override
	public long incr(String cacheKey, int inc) {
		return getIMemCache().incr(cacheKey, inc);
	}

	@Override
	public long decr(String cacheKey) {
		return getIMemCache().decr(cacheKey);
	}

	@Override
	public long decr(String cacheKey, int inc) {
		return getIMemCache().decr(cacheKey, inc);
	}

	@Override
	public void close() {
		// 客户端由MemCacheFactory管理，此处无需关闭
	}
	

	/**
	 * The client is looked up on every call and never stored in this object.
	 */
	private com.ailk.cache.memcache.interfaces.IMemCache getIMemCache(){
		return MemCacheFactory.getCache(cacheName);
	}
}
