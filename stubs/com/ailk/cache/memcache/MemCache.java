/*
 * 替代品：wade 客户端的 MemCache（厂商包不可得），交给 spymemcached。
 * 服务器地址取系统属性 wade.memcache.servers，默认本机 11211 端口。
 */
package com.ailk.cache.memcache;

import com.ailk.cache.memcache.interfaces.IMemCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class MemCache implements IMemCache {

	private final MemcachedClient client;

	public MemCache() {
		try {
			client = new MemcachedClient(AddrUtil.getAddresses(System.getProperty("wade.memcache.servers", "127.0.0.1:11211")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean set(String key, Object value) {
		return set(key, value, 0);
	}

	@Override
	public boolean set(String key, Object value, int seconds) {
		return done(client.set(key, seconds, value));
	}

	@Override
	public Object get(String key) {
		return client.get(key);
	}

	@Override
	public boolean delete(String key) {
		return done(client.delete(key));
	}

	@Override
	public boolean keyExists(String key) {
		return client.get(key) != null;
	}

	@Override
	public long incr(String key) {
		return incr(key, 1);
	}

	/**
	 * 计数不存在时从 0 开始
	 */
	@Override
	public long incr(String key, int inc) {
		return client.incr(key, inc, inc);
	}

	@Override
	public long decr(String key) {
		return decr(key, 1);
	}

	@Override
	public long decr(String key, int dec) {
		return client.decr(key, dec, 0);
	}

	public void clear() {
		done(client.flush());
	}

	private static boolean done(Future<Boolean> future) {
		try {
			return future.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
