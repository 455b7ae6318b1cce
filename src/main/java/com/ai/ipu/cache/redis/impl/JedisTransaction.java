/*
 * Wraps the JedisCache operations in an optional Redis MULTI transaction chosen per cache name.
 * When IpuCacheConfig.needTranscation is true, the constructor opens the transaction on the
 * inherited connection and each write queues its command there until commit runs EXEC or rollback
 * runs DISCARD. Reads do not use the transaction; they go through read, which borrows a separate
 * pooled connection, so they see only committed data. When no transaction was opened, the
 * overrides delegate to the parent, and subscribe and takeAllMatchKeys always delegate.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

public class JedisTransaction extends JedisCache {
	// Jedis事务，写操作排队至commit：提交前incr、expire、publish等返回null，读操作读取已提交的数据
	protected Transaction transaction;

	/**
	 * The transaction field is set only here; leaving it null is the switch every override checks
	 * to fall back to plain JedisCache behaviour.
	 */
	public JedisTransaction(String cacheName) {
		super(cacheName);
		if (IpuCacheConfig.needTranscation(cacheName)) {
			this.transaction = this.getJedis().multi();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean put(Object key, Object value) throws Exception {
		if (this.transaction == null) {
			return super.put(key, value);
		}
		Response<String> result = null;
		try {
			if (key instanceof String) {
				// String keys become bytes with the platform default charset and values go through
				// SERIALIZER; for byte[] keys the value must already be a byte[] and is stored as
				// is.
				result = this.transaction.set(key.toString().getBytes(), SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				result = this.transaction.set((byte[]) key, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}
		// 判断保存状态
		if (result != null) {
			return true;
		}
		return false;
	}

	@Override
	public Object get(Object key) throws Exception {
		if (this.transaction == null) {
			return super.get(key);
		}
		if (key instanceof String) {
			if (StringUtil.isEmpty((String) key)) {
				return null;
			}
			// Checks existence and then reads on two separately borrowed connections, so an empty
			// or absent String key yields null without a GET.
			if (this.keyExists((String) key)) {
				return SERIALIZER.decode(read(jedis -> jedis.get(key.toString().getBytes())));
			}
		} else if (key instanceof byte[]) {
			// Byte keys skip the existence check and return the raw bytes without decoding.
			return read(jedis -> jedis.get((byte[]) key));
		}
		return null;
	}

	@Override
	public boolean remove(Object key) throws Exception {
		if (this.transaction == null) {
			return super.remove(key);
		}
		Response<Long> result = null;
		if (key instanceof String) {
			result = this.transaction.del((String) key);
		} else if (key instanceof byte[]) {
			result = this.transaction.del((byte[]) key);
		}
		// As with put, a non-null Response means the DEL was queued; a key of any other type
		// queues nothing and gives false.
		return result != null;
	}

	@Override
	public void clear() throws Exception {
		if (this.transaction == null) {
			super.clear();
		} else {
			// Queued FLUSHDB empties the whole selected database at commit, not only keys written
			// through this object.
			this.transaction.flushDB();
		}
	}

	@Override
	public boolean keyExists(String cacheKey) {
		if (this.transaction == null) {
			return super.keyExists(cacheKey);
		}
		try {
			// The connection test is on this object's own connection, although the EXISTS itself
			// runs on a pooled one from read.
			if (this.getJedis().isConnected()) {
				return read(jedis -> jedis.exists(cacheKey));
			}
			return false;
		} catch (Exception e) {
			try {
				this.getJedis().quit();
			} catch (Exception e2) {
			}
			try {
				this.close();
			} catch (Exception e1) {
			}

			return false;
		}
	}

	@Override
	public boolean keyExists(byte[] cacheKey) {
		if (this.transaction == null) {
			return super.keyExists(cacheKey);
		}
		try {
			if (this.getJedis().isConnected()) {
				return read(jedis -> jedis.exists(cacheKey));
			}
			return false;
		} catch (Exception e) {
			try {
				this.getJedis().quit();
			} catch (Exception e2) {
			}
			try {
				this.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * 为制定的key增加步长为1的值
	 *
	 * @param key
	 * @return
	 */
	@Override
	public Long incr(String key) {
		if (this.transaction == null) {
			return super.incr(key);
		}
		// The queued Response is dropped, so the new counter value stays unavailable to the caller
		// even after commit.
		this.transaction.incr(key);
		return null;
	}

	/**
	 * 为制定的key增加步长为step的值
	 *
	 * @param key
	 * @return
	 */
	@Override
	public Long incrBy(String key, long step) {
		if (this.transaction == null) {
			return super.incrBy(key, step);
		}
		this.transaction.incrBy(key, step);
		return null;
	}

	/**
	 * 设定缓存失效时间
	 *
	 * @param key
	 * @param timeoutSeconds
	 * @return
	 */
	@Override
	public Long expire(String key, int timeoutSeconds) {
		if (this.transaction == null) {
			return super.expire(key, timeoutSeconds);
		}
		// Like incr, the TTL result is dropped; the expiry applies only when commit runs EXEC.
		this.transaction.expire(key, timeoutSeconds);
		return null;
	}

	/**
	 * 设定失效时间戳
	 *
	 * @param key
	 * @param unixTime
	 * @return
	 */
	@Override
	public Long expireAt(String key, long unixTime) {
		if (this.transaction == null) {
			return super.expireAt(key, unixTime);
		}
		this.transaction.expireAt(key, unixTime);
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
		if (this.transaction == null) {
			return super.put(key, value, timeoutSeconds);
		}
		Response<String> result = null;
		try {
			if (key instanceof String) {
				// Same queuing as put, with SETEX setting the value and its TTL in one queued
				// command.
				result = transaction.setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				result = transaction.setex((byte[]) key, timeoutSeconds, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			if (StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		// 判断保存状态
		if (result != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean putMap(String key, Map<String, String> map) {
		if (this.transaction == null) {
			return super.putMap(key, map);
		}
		Response<String> result = this.transaction.hmset(key, map);
		if (result != null) {
			return true;
		}
		return false;
	}

	@Override
	public long getMapLens(String key) {
		if (this.transaction == null) {
			return super.getMapLens(key);
		}
		// Counts fields on a pooled connection, so fields queued by putMap in this transaction are
		// not counted before commit.
		return read(jedis -> jedis.hlen(key));
	}

	@Override
	public Set<String> getMapKeys(String key) {
		if (this.transaction == null) {
			return super.getMapKeys(key);
		}

		// Keys are copied into a TreeSet ordered by DescendingComparator; entries that comparator
		// treats as equal collapse into one.
		Set<String> result = new TreeSet<>(new DescendingComparator());
		result.addAll(read(jedis -> jedis.hkeys(key)));
		return result;
	}

	@Override
	public List<String> getMapVals(String key) {
		if (this.transaction == null) {
			return super.getMapVals(key);
		}
		return read(jedis -> jedis.hvals(key));
	}

	@Override
	public List<String> takeMapVals(String key, String... fields) {
		if (this.transaction == null) {
			return super.takeMapVals(key, fields);
		}
		// Without this check HMGET on a missing key would return one null per field; here an empty
		// list is returned instead.
		if (this.keyExists(key)) {
			return read(jedis -> jedis.hmget(key, fields));
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * 若key对应的map中某个元素存在则删除
	 *
	 * @param key
	 * @param elements
	 * @return
	 */
	@Override
	public boolean delMapElement(String key, String... elements) {
		if (this.transaction == null) {
			return super.delMapElement(key, elements);
		}
		Response<Long> result = this.transaction.hdel(key, elements);
		if (result != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean putMapElement(String key, String element, String value) {
		if (this.transaction == null) {
			return super.putMapElement(key, element, value);
		}
		Response<Long> result = this.transaction.hset(key, element, value);
		if (result != null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断key对应的map中，某个元素是否存在
	 *
	 * @param key
	 * @param element
	 * @return
	 */
	@Override
	public boolean mapElementExist(String key, String element) {
		if (this.transaction == null) {
			return super.mapElementExist(key, element);
		}
		return read(jedis -> jedis.hexists(key, element));
	}

	@Override
	public void close() throws Exception {
		// The transaction is closed first, while the parent still holds the connection it was
		// opened on.
		if (this.transaction != null) {
			this.transaction.close();
		}
		super.close();
	}

	@Override
	public Long publish(Object topic, Object message) {
		if (this.transaction == null) {
			return super.publish(topic, message);
		}
		// Return codes: -2 for an empty topic, -3 for an empty message, -1 for a topic that is
		// neither String nor byte[], null once the PUBLISH is queued.
		if (topic instanceof String) {
			if (StringUtil.isEmpty((String) topic)) {
				return -2L;
			}
			if (StringUtil.isEmpty((String) message)) {
				return -3L;
			}
			this.transaction.publish((String) topic, (String) message);
			return null;
		}
		if (topic instanceof byte[]) {
			if (ArrayUtil.isEmpty((byte[]) topic)) {
				return -2L;
			}
			if (ArrayUtil.isEmpty((byte[]) message)) {
				return -3L;
			}
			this.transaction.publish((byte[]) topic, (byte[]) message);
			return null;
		}
		return -1L;
	}

	@Override
	public void subscribe(String subscribeId, AbstractPubSubListener listener, String... topics) throws Exception {
		// Subscriptions are never queued; they always run through the parent.
		super.subscribe(subscribeId, listener, topics);
	}

	@Override
	public String getElementValue(String key, String element) {
		if (this.transaction == null) {
			return super.getElementValue(key, element);
		}
		// HEXISTS and HGET each borrow their own pooled connection, so the field is read as
		// committed.
		if (this.mapElementExist(key, element)) {
			return read(jedis -> jedis.hget(key, element));
		}
		return null;
	}

	// 提交事务
	@Override
	public void commit() {
		if (this.transaction != null) {
			// EXEC sends all queued commands at once; the replies it returns are not kept.
			this.transaction.exec();
		}
	}

	// 回滚事务，取消事务中的所有操作
	@Override
	public void rollback() {
		if (this.transaction != null) {
			// DISCARD drops every queued command; reads were never queued, so they are unaffected.
			this.transaction.discard();
		}
	}

	@Override
	public Set<String> takeAllMatchKeys(String matchExpr) throws Exception {
		// Key scans always use the parent, transaction or not.
		return super.takeAllMatchKeys(matchExpr);
	}

	/**
	 * 事务中的命令在提交前取不到结果，读操作另取一个连接读取已提交的数据
	 */
	private <T> T read(Function<Jedis, T> reader) {
		// Picks JedisPool when the client type is exactly "Jedis" and the sentinel pool for any
		// other value; try-with-resources hands the connection back after each read.
		try (Jedis jedis = ("Jedis".equals(IpuCacheUtil.getClientType(cacheName)) ? RedisCacheFactory.getJedisPool(cacheName)
				: RedisCacheFactory.getJedisSentinelPool(cacheName)).getResource()) {
			return reader.apply(jedis);
		} catch (Exception e) {
			// Any failure, including a failed pool lookup, goes to IpuUtility.error; if that call
			// returns, the read yields null.
			IpuUtility.error("读取redis数据失败", e);
			return null;
		}
	}

}
