/* 替代品：wade 客户端的 IMemCache 接口（厂商包不可得），只含本库调用的方法。 */
package com.ailk.cache.memcache.interfaces;

public interface IMemCache {

	boolean set(String key, Object value);

	boolean set(String key, Object value, int seconds);

	Object get(String key);

	boolean delete(String key);

	boolean keyExists(String key);

	long incr(String key);

	long incr(String key, int inc);

	long decr(String key);

	long decr(String key, int dec);
}
