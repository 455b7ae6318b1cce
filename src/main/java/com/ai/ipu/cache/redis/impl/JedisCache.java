package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Jedis实现<br>
 */
public class JedisCache extends RedisCache {

	protected static final ISerializable SERIALIZER = new DefaultSerializable();

	/**
	 * 构造对象
	 * 
	 * @param cacheName 静态数据源名称
	 */
	public JedisCache(String cacheName) {
		this.cacheName = cacheName;
	}

	/**
	 * 保存数据到缓存(没有设置有效期)<br>
	 * 
	 * @param key 键,String或byte[]类型
	 * @param value 值,String或byte[]类型
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 * @throws Exception
	 */
	@Override
	public boolean put(Object key, Object value) throws Exception {
		String result = ""; // 成功返回OK
		try {
			// Only a String key with a String value goes through SERIALIZER, which get uses to
			// read String keys back. Two byte arrays are stored as given, and any other mix
			// converts both sides with transObjectToBytes.
			if (key instanceof String && value instanceof String) { // key,value都是字符串
				result = getJedis().set(key.toString().getBytes(), SERIALIZER.encode(value));
			} else if (key instanceof byte[] && value instanceof byte[]) {
				result = getJedis().set((byte[]) key, (byte[]) value);
			} else {
				result = getJedis().set(transObjectToBytes(key),transObjectToBytes(value));
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}
		// result stays "" when the NullPointerException was caught, so that case reports false.
		if ("OK".equalsIgnoreCase(result)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取缓存中的数据<br>
	 * 
	 * @param key 键,String或byte[]类型
	 * @return 键值对应的字符串
	 * @throws Exception
	 */
	@Override
	public Object get(Object key) throws Exception {
		if(key instanceof String){
			if (StringUtil.isEmpty((String) key)) {
				return null;
			}
			// Existence is checked before decoding, so a missing key or an unreachable server
			// yields null.
			if (keyExists((String) key)) {
				return SERIALIZER.decode(getJedis().get(key.toString().getBytes()));
			}
		}else if(key instanceof byte[]){
			// The stored value is first decoded with transBytesToObject, and if that throws, the
			// raw bytes are returned. Callers may therefore get an object or a byte[], and null
			// when the key is missing.
			byte[] byteData = getJedis().get((byte[]) key);
			if(byteData != null){
				try{
					return transBytesToObject(byteData);
				}catch(Exception e){
					return byteData;
				}
			}else{
				return byteData;
			}
		}
		return null;
	}

	/**
	 * 删除key对应的数据<br>
	 * 
	 * @param key 键,String或byte[]类型
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 * @throws Exception
	 */
	@Override
	public boolean remove(Object key) throws Exception {
		long result = -1L;

		if (key instanceof String) {
			result = getJedis().del((String) key);
		} else if (key instanceof byte[]) {
			result = getJedis().del((byte[]) key);
		}

		// True only when exactly one key was deleted. A missing key gives 0 and an unsupported key
		// type keeps -1, and both report false.
		return result == 1L ? true : false;
	}

	/**
	 * 清空所有数据<br>
	 * 
	 * @throws Exception
	 */
	@Override
	public void clear() throws Exception {
		// flushDB empties only the database selected on this connection, not every database on the
		// server.
		getJedis().flushDB();
	}

	/**
	 * 键值是否存在<br>
	 * 
	 * @param key
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 * @throws Exception
	 */
	@Override
	public boolean keyExists(String key) {
		// Returns false instead of throwing when the connection is down or the call fails. Callers
		// such as get and takeMapVals therefore treat an unreachable server like a missing key.
		try {
			if (!getJedis().isConnected()) {
				return false;
			}
			return getJedis().exists(key);
		} catch (Exception e) {
			// quit and close are each tried in their own catch. A failure in one neither skips the
			// other nor replaces the false result.
			try {
				getJedis().quit();
			} catch (Exception e1) {
			}
			try {
				close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * Same contract as the String overload, for raw byte keys.
	 */
	public boolean keyExists(byte[] key) {
		try {
			if (!getJedis().isConnected()) {
				return false;
			}
			return getJedis().exists(key);
		} catch (Exception e) {
			try {
				getJedis().quit();
			} catch (Exception e1) {
			}
			try {
				close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * 设置键值自增
	 * 
	 * @param key 键
	 * @return 数值
	 * @throws Exception
	 */
	@Override
	public Long incr(String key) {
		return getJedis().incr(key);
		
	}

	/**
	 * 设置键值自增
	 * 
	 * @param key 键
	 * @param step 自增步长
	 * @return 数值
	 * @throws Exception
	 */
	@Override
	public Long incrBy(String key, long step) {
		// A negative step decrements. Redis rejects a stored value that is not an integer.
		return getJedis().incrBy(key, step);
	}

	/**
	 * 设置键值的失效时间
	 * 
	 * @param key 键
	 * @param timeoutSeconds 有效秒数
	 * @return 删除的数值
	 * @throws Exception
	 */
	@Override
	public Long expire(String key, int timeoutSeconds) {
		// Redis answers 1 when the timeout was set and 0 when the key does not exist.
		return getJedis().expire(key, timeoutSeconds);
	}
	
	/**
	 * 设置键值的失效到期时间
	 * 
	 * @param key 键
	 * @param unixTime 失效的到期时间戳秒数
	 * @return 删除的数值
	 * @throws Exception
	 */
	@Override
	public Long expireAt(String key, long unixTime) {
		return getJedis().expireAt(key, unixTime);
	}

	/**
	 * 保存数据带有效期到缓存<br>
	 * 
	 * @param key 键,String或byte[]类型
	 * @param value 值,String或byte[]类型
	 * @param timeoutSeconds 有效期(单位:秒)
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 * @throws Exception
	 */
	@Override
	public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
		String result = ""; // 成功返回OK
		try {
			if (key instanceof String && value instanceof String) { // key,value都是字符串
				// Same branching as put without expiry. setex stores the value and its timeout in
				// seconds in one command.
				result = getJedis().setex(key.toString().getBytes(), timeoutSeconds,SERIALIZER.encode(value));
			} else if (key instanceof byte[] && value instanceof byte[]) {
				result = getJedis().setex((byte[]) key, timeoutSeconds,(byte[]) value);
			} else {
				result = getJedis().setex(transObjectToBytes(key), timeoutSeconds,transObjectToBytes(value));
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		if ("OK".equalsIgnoreCase(result)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 保存map数据到缓存(没有设置有效期)<br>
	 * 
	 * @param key 键
	 * @param map 数据
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 */
	@Override
	public boolean putMap(String key, Map<String, String> map) {
		String result = getJedis().hmset(key, map); // 成功返回OK
		if ("OK".equalsIgnoreCase(result)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取缓存中map数据的长度<br>
	 * 
	 * @param key 键
	 * @return 数据长度
	 */
	@Override
	public long getMapLens(String key) {
		return getJedis().hlen(key);
	}

	/**
	 * 获取缓存中map数据的元素列表[有序]
	 * 
	 * @param key 键
	 * @return 列表
	 */
	@Override
	public Set<String> getMapKeys(String key) {
		// Field names are unique within a hash, so the TreeSet drops nothing. For example, fields
		// "a", "c", "b" come back as c, b, a.
		Set<String> result = new TreeSet<String>(new DescendingComparator());
		result.addAll(getJedis().hkeys(key));
		return result;
	}

	class DescendingComparator implements Comparator<String> {
		/*
		 * int compare(Object o1, Object o2) 返回一个基本类型的整型，
		 * 返回负数表示：o1 小于o2， 返回0 表示：o1和o2相等， 返回正数表示：o1大于o2。
		 */
		@Override
		public int compare(String o1, String o2) {
			// 指定排序器按照降序排列
			return o2.compareTo(o1);
		}
	}

	/**
	 * 获取缓存中map数据的值列表[无序]
	 * 
	 * @param key 键
	 * @return 列表
	 */
	@Override
	public List<String> getMapVals(String key) {
		return getJedis().hvals(key);
	}

	/**
	 * 取缓存中map数据的值列表[无序]
	 * 
	 * @param key 键
	 * @param fields 字段列表
	 * @return 列表
	 */
	@Override
	public List<String> takeMapVals(String key, String... fields) {
		// An absent key gives an empty list rather than one null per field. keyExists also returns
		// false when the server cannot be reached.
		if(keyExists(key)) {
			return getJedis().hmget(key, fields);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * 删除map中的元素
	 * 
	 * @param key 键
	 * @param elements 元素
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 */
	@Override
	public boolean delMapElement(String key, String... elements) {
		long result = getJedis().hdel(key, elements);
		// HDEL counts each removed field once, so an absent field or a name repeated in elements
		// makes the count short and the result false. For example, deleting "a", "a" returns 1
		// against a length of 2.
		return result == elements.length ? true : false;
	}

	/**
	 * 保存数据到缓存中map中一个元素(没有设置有效期)<br>
	 * 
	 * @param key 键
	 * @param element 元素
	 * @param value 值
	 * @return <TRUE>:成功<br>
	 *         <FALSE>:失败<br>
	 */
	@Override
	public boolean putMapElement(String key, String element, String value) {
		long result = getJedis().hset(key, element, value);
		// HSET returns 1 for a new field and 0 for an overwritten one, so both count as success.
		return result >= 0L ? true : false;
	}

	/**
	 * 判断map中的元素是否存在<br>
	 * 
	 * @param key 键
	 * @param element 元素
	 * @return <TRUE>:存在<br>
	 *         <FALSE>:不存在<br>
	 */
	@Override
	public boolean mapElementExist(String key, String element) {
		return getJedis().hexists(key, element);
	}

	/**
	 * 关闭缓存连接<br>
	 * 
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		// Nothing is released when no cacheName is set. Otherwise the factory's connection for
		// this name is handed to closeJedis.
		if (!StringUtil.isEmpty(cacheName)) {
			RedisCacheFactory.closeJedis(RedisCacheFactory.takeJedis(cacheName));
		}
	}

	@Override
	public Long publish(Object channel, Object message) {
		// Return codes are -1 when the channel is neither String nor byte[], -2 for an empty
		// channel and -3 for an empty message. Otherwise the result is the number of clients that
		// received the message. The message is cast to the channel's type.
		if(channel instanceof String) {
			if(StringUtil.isEmpty((String)channel)) {
				return -2L;
			}
			if(StringUtil.isEmpty((String)message)) {
				return -3L;
			}
			return getJedis().publish((String) channel, (String) message);
		} else if(channel instanceof byte[]) {
			if(ArrayUtil.isEmpty((byte[])channel)) {
				return -2L;
			}
			if(ArrayUtil.isEmpty((byte[])message)) {
				return -3L;
			}
			return getJedis().publish((byte[]) channel, (byte[]) message);
		}
		return -1L;
	}

	@Override
	public void subscribe(String subscribeId, AbstractPubSubListener listener, String... channels) throws Exception {
		Jedis subJedis = RedisCacheFactory.getJedisBySubscribeId(cacheName, subscribeId);
		// The listener is registered under subscribeId before the blocking call, since no
		// statement after it runs while the subscription is active.
		super.subscribe(listener, subscribeId);
		// Jedis subscribe blocks this thread until the listener unsubscribes, so the close on the
		// next line runs only after the subscription has ended.
		subJedis.subscribe(listener, channels);
		subJedis.close();
	}

	/**
	 * 取缓存中map的成员值<br>
	 * 
	 * @param key 主键
	 * @param element 元素
	 * @return 数值
	 */
	@Override
	public String getElementValue(String key, String element) {
		if(mapElementExist(key, element)) {
			return getJedis().hget(key, element);
		}
		return null;
	}

	@Override
	public void commit() {
		// 暂时空实现
	}

	@Override
	public void rollback() {
		// 暂时空实现
	}

	@Override
	public Set<String> takeAllMatchKeys(String matchExpr) throws Exception {
		if(StringUtil.isEmpty(matchExpr)) {
			throw new IpuException("入参错误，不能为空！");
		}
		// A bare "*" is refused, so each scan is narrowed by a pattern. An empty pattern is
		// refused just above.
		if("*".equals(matchExpr)) {
			throw new IpuException("入参错误，不能为*！");
		}
		ScanParams scanParams = new ScanParams();
		scanParams.match(matchExpr);
		// 100 is only a per-call hint to the server on how much to examine. It does not cap the
		// number of keys returned.
		scanParams.count(100);
		String cursor = "0";
		Set<String> keys = new HashSet<String>();
		ScanResult<String> scanResult;
		// SCAN may return the same key in more than one batch, so results are collected in a
		// HashSet. The loop ends only when the server returns cursor "0", and batches that come
		// back empty do not stop it.
		do {
			scanResult = getJedis().scan(cursor, scanParams);
			keys.addAll(scanResult.getResult());
			cursor = scanResult.getCursor();
		} while(!"0".equals(cursor));
		
		
		return keys;
	}

	/**
	 * 调用Redis缓存工具类根据cacheName获取一个Jedis实例<br>
	 * 
	 * @return Jedis
	 */
	protected Jedis getJedis() {
		// If the factory throws, the error goes to IpuUtility.error, and if that returns, null is
		// handed back to the caller.
		Jedis jedis = null;
		try {
			jedis = RedisCacheFactory.getJedis(cacheName);
		} catch (Exception e) {
			IpuUtility.error("获取redis连接失败", e);
		}
		return jedis;
	}

}
