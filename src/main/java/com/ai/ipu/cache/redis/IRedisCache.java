/*
 * Extends the generic cache with Redis-style operations: counters, expiry, hash maps,
 * publish/subscribe, commit/rollback and key pattern search. The default methods convert values to
 * and from bytes: byte arrays pass through unchanged, strings use their bytes, and other objects
 * go through DefaultSerializable.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis缓存接口
 */
public interface IRedisCache extends ICache {

	Long incr(String key);

	Long incrBy(String key, long step);

	Long expire(String key, int timeoutSeconds);

	Long expireAt(String key, long unixTime);

	boolean putMap(String key, Map<String, String> map);

	boolean putMapElement(String key, String element, String value);

	long getMapLens(String key);

	Set<String> getMapKeys(String key);

	List<String> getMapVals(String key);

	List<String> takeMapVals(String key, String... fields);

	String getElementValue(String key, String element);

	boolean mapElementExist(String key, String element);

	boolean delMapElement(String key, String... elements);

	Long publish(Object channel, Object message);

	/**
	 * 订阅频道，阻塞当前线程直到取消订阅
	 */
	void subscribe(String subscribeId, AbstractPubSubListener listener, String... channels) throws Exception;

	void unsubscribe(String subscribeId, String... channels) throws Exception;

	void commit();

	void rollback();

	Set<String> takeAllMatchKeys(String matchExpr) throws Exception;

	/**
	 * 对象转字节：byte[]原样，String取其字节，其他对象序列化，null抛出空指针异常
	 */
	default byte[] transObjectToBytes(Object obj) throws Exception {
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		if (obj instanceof String) {
			// getBytes() uses the platform default charset, so the bytes produced for a non-ASCII
			// string depend on the JVM's setting.
			return ((String) obj).getBytes();
		}
		return new DefaultSerializable().encode(obj);
	}

	/**
	 * 字节反序列化为对象，非序列化数据抛出异常
	 */
	default Object transBytesToObject(byte[] bytes) throws Exception {
		// Unlike encoding, there is no byte[] or String branch here: every input goes to
		// DefaultSerializable.decode.
		return new DefaultSerializable().decode(bytes);
	}
}
