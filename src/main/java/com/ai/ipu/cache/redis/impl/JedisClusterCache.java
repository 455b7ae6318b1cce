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

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * JedisCluster实现<br>
 */
public class JedisClusterCache extends RedisCache {

	protected static final ISerializable SERIALIZER = new DefaultSerializable();

	/**
	 * 构造对象
	 * 
	 * @param cacheName 静态数据源名称
	 */
	public JedisClusterCache(String cacheName) {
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
			// A String key with a String value goes through SERIALIZER, two byte arrays are stored
			// unchanged, and other combinations convert both sides with transObjectToBytes.
			if (key instanceof String && value instanceof String) { // key,value都是字符串
				result = getJedisCluster().set(key.toString().getBytes(), SERIALIZER.encode(value));
			} else if (key instanceof byte[] && value instanceof byte[]) {
				result = getJedisCluster().set((byte[]) key, (byte[]) value);
			} else {
				result = getJedisCluster().set(transObjectToBytes(key),transObjectToBytes(value));
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}
		// result stays "" when the NullPointerException was caught, which reports false.
		return "OK".equalsIgnoreCase(result);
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
			// The existence check keeps a missing key from reaching SERIALIZER.decode, and such a
			// key returns null.
			if (keyExists((String) key)) {
				return SERIALIZER.decode(getJedisCluster().get(key.toString().getBytes()));
			}
		}else if(key instanceof byte[]){
			// Decoding with transBytesToObject is tried first. On failure the raw bytes are
			// returned, and null is returned when the key is missing.
			byte[] byteData = getJedisCluster().get((byte[]) key);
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
			result = getJedisCluster().del((String) key);
		} else if (key instanceof byte[]) {
			result = getJedisCluster().del((byte[]) key);
		}

		// True only for exactly one deleted key. A missing key (0) and an unsupported key type
		// (-1) both give false.
		return result == 1L ? true : false;
	}

	/**
	 * 清空所有数据<br>
	 * 
	 * @throws Exception
	 */
	@Override
	public void clear() throws Exception {
		// Always throws, and no flush is sent to any node.
		throw new Exception("集群不支持clear");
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
		// Unlike JedisCache, a failed or missing connection here propagates as an exception
		// instead of being reported as false.
		return getJedisCluster().exists(key);
	}

	public boolean keyExists(byte[] key) {
		return getJedisCluster().exists(key);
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
		return getJedisCluster().incr(key);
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
		return getJedisCluster().incrBy(key, step);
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
		// Redis returns 1 when the timeout was set and 0 when the key is absent.
		return getJedisCluster().expire(key, timeoutSeconds);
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
		return getJedisCluster().expireAt(key, unixTime);
	}
	/**
	 * 保存数据带有效期到缓存<br>
	 * 
	 * @param key 键
	 * @param value 值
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
				// Same branching as put without expiry, sent as one setex with the timeout in
				// seconds.
				result = getJedisCluster().setex(key.toString().getBytes(), timeoutSeconds,SERIALIZER.encode(value));
			} else if (key instanceof byte[] && value instanceof byte[]) {
				result = getJedisCluster().setex((byte[]) key, timeoutSeconds,(byte[]) value);
			} else {
				result = getJedisCluster().setex(transObjectToBytes(key), timeoutSeconds,transObjectToBytes(value));
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		return "OK".equalsIgnoreCase(result);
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
		String result = getJedisCluster().hmset(key, map);
		return "OK".equalsIgnoreCase(result);
	}

	/**
	 * 获取缓存中map数据的长度<br>
	 * 
	 * @param key 键
	 * @return 数据长度
	 */
	@Override
	public long getMapLens(String key) {
		return getJedisCluster().hlen(key);
	}

	/**
	 * 获取缓存中map数据的元素列表[有序]
	 * 
	 * @param key 键
	 * @return 列表
	 */
	@Override
	public Set<String> getMapKeys(String key) {
		// Keys come back in descending order, so fields "b", "a", "c" iterate as c, b, a. Hash
		// fields are unique, so nothing is dropped.
		Set<String> result = new TreeSet<String>(new DescendingComparator());
		result.addAll(getJedisCluster().hkeys(key));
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
		return getJedisCluster().hvals(key);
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
		// An absent key yields an empty list instead of a list of nulls.
		if(keyExists(key)) {
			return getJedisCluster().hmget(key, fields);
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
		long result = getJedisCluster().hdel(key, elements);
		// A field that is absent or named twice leaves the HDEL count below elements.length,
		// giving false.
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
		long result = getJedisCluster().hset(key, element, value);
		// HSET gives 1 for a new field and 0 for an overwrite, and both count as success.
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
		return getJedisCluster().hexists(key, element);
	}

	/**
	 * 关闭缓存连接<br>
	 * 
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public Long publish(Object channel, Object message) {
		// -1 means the channel is neither String nor byte[], -2 an empty channel and -3 an empty
		// message. Any other value is the receiver count. The message is cast to the channel's
		// type.
		if(channel instanceof String) {
			if(StringUtil.isEmpty((String)channel)) {
				return -2L;
			}
			if(StringUtil.isEmpty((String)message)) {
				return -3L;
			}
			return getJedisCluster().publish((String) channel, (String) message);
		} else if(channel instanceof byte[]) {
			if(ArrayUtil.isEmpty((byte[])channel)) {
				return -2L;
			}
			if(ArrayUtil.isEmpty((byte[])message)) {
				return -3L;
			}
			return getJedisCluster().publish((byte[]) channel, (byte[]) message);
		}
		return -1L;
	}

	@Override
	public void subscribe(String subscribeId, AbstractPubSubListener listener, String... channels) throws Exception {
		JedisCluster subJedisCluster = RedisCacheFactory.getJedisClusterBySubscribeId(cacheName, subscribeId);
		// Registration under subscribeId happens before the blocking call, as nothing after it
		// runs while subscribed.
		super.subscribe(listener, subscribeId);
		// JedisCluster subscribe blocks until the listener unsubscribes, so close on the next line
		// runs only once the subscription is over.
		subJedisCluster.subscribe(listener, channels);
		subJedisCluster.close();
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
			return getJedisCluster().hget(key, element);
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
		// A bare "*" is refused, so every scan carries a narrowing pattern.
		if("*".equals(matchExpr)) {
			throw new IpuException("入参错误，不能为*！");
		}
		ScanParams scanParams = new ScanParams();
		scanParams.match(matchExpr);
		// The count is a per-call hint to the server, not a limit on the results.
		scanParams.count(100);
		String cursor = "0";
		Set<String> keys = new HashSet<String>();
		ScanResult<String> scanResult;
		// Keys repeated across SCAN batches collapse in the HashSet. Iteration stops only when the
		// cursor returns to "0", even if some batches are empty.
		do {
			scanResult = getJedisCluster().scan(cursor, scanParams);
			keys.addAll(scanResult.getResult());
			cursor = scanResult.getCursor();
		} while(!"0".equals(cursor));
		
		
		return keys;
	}

	/**
	 * 获取JedisCluster通道<br>
	 * 
	 * @return JedisCluster
	 */
	private JedisCluster getJedisCluster() {
		// A factory failure is passed to IpuUtility.error, and if that returns, null comes back to
		// the caller.
		JedisCluster jedisCluster = null;
		try {
			jedisCluster = RedisCacheFactory.getJedisCluster(cacheName);
		} catch (Exception e) {
			IpuUtility.error("获取redis集群连接失败", e);
		}
		return jedisCluster;
	}

}
