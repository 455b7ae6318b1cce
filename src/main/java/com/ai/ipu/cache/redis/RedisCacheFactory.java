/*
 * Manages Redis clients per cache name. It lazily builds one JedisPool, JedisSentinelPool or
 * JedisCluster per fixed cache name and keeps them in static maps until resetRedis closes them.
 * getJedis lends each thread one Jedis per cache name through a ThreadLocal map, and closeAll or
 * closeJedis closes them again. It also keeps pub/sub listeners by subscribe id, each mirrored as
 * a timestamp entry in the cache. Finally, it backs up, restores and pattern-deletes cache keys
 * through a text file of key=value lines.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.CommonUtil;
import com.ai.ipu.cache.util.IpuCacheConstant;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

/**
 * <p>
 * Description:<br>
 * Redis缓存工厂，提供获取redis缓存接口
 * </p>
 */
public class RedisCacheFactory {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RedisCacheFactory.class);
	/**
	 * Keyed by IpuCacheConfig.getFixedCacheName, so two cache names that fix to the same name
	 * share one pool. Guava's HashBiMap also rejects binding one pool instance under two different
	 * keys.
	 */
	private static BiMap<String, JedisPool> pool = HashBiMap.create();
	private static BiMap<String, JedisCluster> cluster = HashBiMap.create();
	private static BiMap<String, JedisSentinelPool> sentinelPool = HashBiMap.create();
	/**
	 * Serializes getJedis and getJedisBySubscribeId. The synchronized getters lock the class
	 * monitor instead, so the two guards are independent.
	 */
	private static ReentrantLock reLock = new ReentrantLock();
	/**
	 * Maps each thread's fixed cache name to its borrowed Jedis. initialValue gives every thread
	 * an empty HashMap, so get() never returns null, even after remove().
	 */
	private final static ThreadLocal<Map<String, Jedis>> jedisLocal = new ThreadLocal<Map<String, Jedis>>() {
	    protected Map<String, Jedis> initialValue() {
	        return new HashMap<String, Jedis>();
	    }
	};

	// 订阅和取消订阅消息处理逻辑的存储
	private static final ConcurrentMap<String, AbstractPubSubListener> subPubs = new ConcurrentHashMap<String, AbstractPubSubListener>();

	private RedisCacheFactory() {
	}

	/**
	 * 获取集群模式客户端
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @return
	 * @throws Exception
	 */
	public static synchronized JedisCluster getJedisCluster(String cacheName) throws Exception {
		// The class monitor makes the check-then-create atomic, so each fixed name gets one
		// cluster until resetRedis clears the map.
		if (cluster.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			cluster.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisCluster(cacheName));
		}
		return cluster.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 创建集群客户端
	 * 
	 * @param cacheName
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public static JedisCluster createJedisCluster(String cacheName) throws Exception {
		// Each server map needs "ip" and a numeric "port". A non-numeric port throws
		// NumberFormatException before any client is built.
		List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		for (int i = 0; i < clusterList.size(); i++) {
			Map<String, String> server = clusterList.get(i);
			nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
		}
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		// Defaults are replaced only by non-blank configured strings. For example, a configured
		// "3000" sets soTimeout to 3000, while a blank or null value keeps the constant.
		int soTimeout = IpuCacheConstant.RedisConstant.DEFAULT_SO_TIMEOUT;
		int connTimeout = IpuCacheConstant.RedisConstant.DEFAULT_CONN_TIMEOUT;
		int maxAttempts = IpuCacheConstant.RedisConstant.DEFAULT_MAX_ATTEMPTS;

		String strSoTimeout = IpuCacheUtil.getSoTimeout(cacheName);
		String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
		String strMaxAttempts = IpuCacheUtil.getMaxAttempts(cacheName);

		if (!StringUtil.isBlank(strSoTimeout)) {
			soTimeout = Integer.parseInt(strSoTimeout);
		}
		if (!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}
		if (!StringUtil.isBlank(strMaxAttempts)) {
			maxAttempts = Integer.parseInt(strMaxAttempts);
		}
		JedisCluster jedisCluster = null;
		String auth = IpuCacheUtil.getAuth(cacheName);
		// The configured soTimeout reaches the constructor only on the authenticated branch. The
		// unauthenticated constructor takes a single timeout, here connTimeout.
		if (StringUtil.isBlank(auth)) {
			jedisCluster = new JedisCluster(nodes, connTimeout, maxAttempts, config);
		} else {
			jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
		}
		return jedisCluster;
	}

	/**
	 * 从连接池中获取redis客户端
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @return
	 * @throws Exception
	 */
	public static Jedis getJedis(String cacheName) throws Exception {
		// Only checked when assertions are enabled. It guards against the calling thread already
		// holding the lock on entry.
		assert !reLock.isHeldByCurrentThread();
		reLock.lock();
		try {
			Pool<Jedis> jedisPool = null;
			// Only the exact string "Jedis" selects a plain pool. Null or any other value falls
			// through to a sentinel pool.
			String jedisType = IpuCacheUtil.getClientType(cacheName);
			if (Objects.equal(jedisType, "Jedis")) {
				jedisPool = getJedisPool(cacheName);
			} else {
				jedisPool = getJedisSentinelPool(cacheName);
			}
			// Reuses the thread's existing connection while it is still connected, so repeated
			// calls in one thread return the same Jedis.
			Jedis jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
			if (jedis != null && jedis.isConnected()) {
				jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
			} else {
				if (jedis != null) {
					// 连接已断开，从连接池中销毁
					jedisPool.returnBrokenResource(jedis);
				}
				jedis = jedisPool.getResource();
				// Overwrites the stale entry, so the next call in this thread reuses the fresh
				// connection.
				jedisLocal.get().put(IpuCacheConfig.getFixedCacheName(cacheName), jedis);
			}
			return jedis;
		} finally {
			reLock.unlock();
		}
	}

	/**
	 * 获取jedisPool
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @return
	 * @throws Exception
	 */
	public static synchronized JedisPool getJedisPool(String cacheName) throws Exception {
		if (pool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			pool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisPool(cacheName));
		}
		return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 创建jedisPool
	 * 
	 * @param cacheName
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private static JedisPool createJedisPool(String cacheName) throws Exception {
		List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
		// Only the first configured server is used. An empty server list throws
		// IndexOutOfBoundsException.
		Map<String, String> server = clusterList.get(0);
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		int connTimeout = IpuCacheConstant.RedisConstant.DEFAULT_CONN_TIMEOUT;
		String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
		if (!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}
		String host = server.get("ip");
		int port = Integer.parseInt(server.get("port"));
		JedisPool jedisPool = null;
		String auth = IpuCacheUtil.getAuth(cacheName);
		if (StringUtil.isBlank(auth)) {
			jedisPool = new JedisPool(config, host, port, connTimeout);
		} else {
			jedisPool = new JedisPool(config, host, port, connTimeout, auth);
		}
		// Also stores the pool itself. getJedisPool then puts the same key and value again, which
		// the BiMap accepts without change.
		pool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisPool);
		return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 获取jedisSentinelPool
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @return
	 * @throws Exception
	 */
	public static synchronized JedisSentinelPool getJedisSentinelPool(String cacheName) throws Exception {
		if (sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisSentinelPool(cacheName));
		}
		return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 创建jedisSentinelPool
	 * 
	 * @param cacheName
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private static JedisSentinelPool createJedisSentinelPool(String cacheName) throws Exception {
		List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
		Set<String> sentinelSet = new HashSet<String>();
		for (int i = 0; i < clusterList.size(); i++) {
			Map<String, String> server = clusterList.get(i);
			sentinelSet.add(server.get("ip") + ":" + server.get("port"));
		}
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		int connTimeout = IpuCacheConstant.RedisConstant.DEFAULT_CONN_TIMEOUT;
		String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
		if (!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}
		JedisSentinelPool jedisSentinelPool = null;
		String auth = IpuCacheUtil.getAuth(cacheName);
		// The master name tells the sentinels which monitored master the pool connects to.
		String mastername = IpuCacheUtil.getMasterName(cacheName);
		if (StringUtil.isBlank(auth)) {
			jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet, config, connTimeout);
		} else {
			jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet, config, connTimeout, auth);
		}
		sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisSentinelPool);
		return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 关闭当前线程内所有jedis对象
	 */
	public static void closeAll() {
		// Always true because of initialValue. Only the calling thread's connections are closed,
		// and other threads' entries stay in place.
		if (jedisLocal.get() != null) {
			Iterator<Jedis> it = jedisLocal.get().values().iterator();
			while (it.hasNext()) {
				// Closing a pooled Jedis hands it back to its pool. remove() then drops the whole
				// map, and the next get() creates a fresh empty one.
				it.next().close();
			}
			jedisLocal.remove();
		}
	}

	/**
	 * 关闭指定的jedis对象，并从当前线程中移除
	 */
	public static void closeJedis(Jedis jedis) {
		// Stays "" unless an entry holding this exact Jedis is found. In that case finally removes
		// the key "".
		String cacheName = "";
		try {
			Iterator<Jedis> it = jedisLocal.get().values().iterator();
			Iterator<String> itCacheName = jedisLocal.get().keySet().iterator();
			while (it.hasNext()) {
				// The key and value iterators advance in step over the same unmodified HashMap,
				// pairing each name with its connection.
				cacheName = itCacheName.next();
				if (Objects.equal(jedis, it.next())) {
					break;
				} else {
					cacheName = "";
				}

			}
			// If close throws, the catch falls back to quit/disconnect. Either way finally removes
			// the entry from the thread's map.
			if (jedis != null) {
				jedis.close();
			}
		} catch (Exception e) {
			closeBrokenResource(cacheName, jedis);
		} finally {
			jedisLocal.get().remove(cacheName);
		}
	}

	/**
	 * similar to closeJedis, BrokenResource to destroy it
	 * 
	 * @param cacheName
	 * @param jedis
	 */
	public static void closeBrokenResource(String cacheName, Jedis jedis) {
		// Delegates entirely to destroyJedis.
		destroyJedis(jedis);
	}

	/**
	 * 关闭jedis
	 * 
	 * @param jedis
	 */
	public static void destroyJedis(Jedis jedis) {
		if (jedis != null) {
			try {
				// QUIT and disconnect each get their own try block, so a failed QUIT still leads
				// to a socket disconnect. Failures are logged, not thrown.
				jedis.quit();
			} catch (Exception e) {
				LOGGER.error(">>> RedisCacheFactory-jedis.quit() : " + e);
			}
			try {
				jedis.disconnect();
			} catch (Exception e) {
				LOGGER.error(">>> RedisCacheFactory-jedis.disconnect() : " + e);
			}
		}
	}

	/**
	 * Closes the calling thread's connections, then every pool, sentinel pool and cluster, and
	 * empties each map. Only cluster close errors are caught; an exception from a pool close
	 * propagates and skips the later steps.
	 */
	public static void resetRedis() {
		closeAll();

		if (!pool.isEmpty()) {
			Iterator<Map.Entry<String, JedisPool>> it = pool.entrySet().iterator();
			while (it.hasNext()) {
				it.next().getValue().close();
			}
			pool.clear();
		}
		if (!sentinelPool.isEmpty()) {
			Iterator<Map.Entry<String, JedisSentinelPool>> it = sentinelPool.entrySet().iterator();
			while (it.hasNext()) {
				it.next().getValue().close();
			}
			sentinelPool.clear();
		}
		try {
			if (!cluster.isEmpty()) {
				Iterator<Map.Entry<String, JedisCluster>> it = cluster.entrySet().iterator();
				while (it.hasNext()) {
					it.next().getValue().close();
				}
				cluster.clear();
			}
		} catch (Exception e) {
			LOGGER.error(">>> RedisCacheFactory-cluster.close() : " + e);
		}
	}

	public static void addPubSubListener(String cacheName, String subscribeId, AbstractPubSubListener pubSubListener) {
		try {
			// Registers the listener locally, then records the subscribe id in the cache with the
			// current system date as value. If the cache write fails, the error is printed but the
			// local registration remains.
			subPubs.put(subscribeId, pubSubListener);
			CacheFactory.getCache(cacheName).put(subscribeId, TimeUtil.getSysDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AbstractPubSubListener getPubSubListener(String subscribeId) {
		return subPubs.get(subscribeId);
	}

	/**
	 * The local listener is removed first, regardless of whether the cache removal later fails.
	 */
	public static void removePubSubListener(String cacheName,String subscribeId) {
		subPubs.remove(subscribeId);
		try {
			CacheFactory.getCache(cacheName).remove(subscribeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得一个未订阅过的Jedis对象，先取消该订阅ID之前的订阅
	 * @param subscribeId
	 * @param cacheName
	 * @return
	 * @throws Exception 
	 */
	public static Jedis getJedisBySubscribeId(String cacheName, String subscribeId) throws Exception {
		// Shares reLock with getJedis, so pool selection and borrowing never interleave between
		// the two methods.
		assert !reLock.isHeldByCurrentThread();
		reLock.lock();
		try {
			Pool<Jedis> jedisPool;
			String jedisType = IpuCacheUtil.getClientType(cacheName);
			if (Objects.equal(jedisType, "Jedis")) {
				jedisPool = getJedisPool(cacheName);
			} else {
				jedisPool = getJedisSentinelPool(cacheName);
			}
			try {
				AbstractPubSubListener listener = getPubSubListener(subscribeId);
				// A previous subscription for this id is ended before handing out a connection.
				// Unsubscribe errors are only logged, so a connection is still returned.
				if (listener != null && listener.isSubscribed()) {
					listener.unsubscribe();
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
			// A new pooled connection that is not placed in the thread's map. closeAll therefore
			// never closes it, and the caller must close it.
			return jedisPool.getResource();
		} finally {
			reLock.unlock();
		}
	}

	/**
	 * 获得一个未订阅过的JedisCluster对象
	 * 
	 * @param cacheName
	 * @param subscribeId
	 * @return
	 */
	public static JedisCluster getJedisClusterBySubscribeId(String cacheName, String subscribeId) throws Exception {
		// Unlike the Jedis variant, this calls unsubscribe without checking isSubscribed. Errors
		// are only logged.
		try {
			AbstractPubSubListener listener = getPubSubListener(subscribeId);
			if(listener != null){
				listener.unsubscribe();
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage());
		}
		// Builds a new cluster on every call without storing it in the cluster map, so resetRedis
		// does not close it.
		return createJedisCluster(cacheName);
	}
	
	public static Jedis takeJedis(String cacheName) throws Exception {
		try {
		    // Returns this thread's current connection for the cache, or null if none was taken.
		    // Connection state is not checked.
		    return jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 备份redis数据到file中
	 * 
	 * @param cacheName
	 *            缓存名
	 * @param matchExpr
	 *            备份匹配表达式
	 * @param backupFilename
	 *            备份文件名
	 * @throws Exception
	 */
	public static void backupRedisCache(String cacheName, String matchExpr, String backupFilename) throws Exception {
		IRedisCache redisCache = null;
		try {
			redisCache = (IRedisCache) CacheFactory.getCache(cacheName);
			// Keys matching the expression are collected first. Each value is then read and cast
			// to String.
			Set<String> keys = redisCache.takeAllMatchKeys(matchExpr);
			for (String key : keys) {
				try {
					String value = (String) redisCache.get(key);
					StringBuffer content = new StringBuffer();
					// Each entry becomes one line, for example key "a" with value "b=c" gives
					// "a=b=c" plus CRLF.
					content.append(key).append("=").append(value).append(CommonUtil.getCRLF());
					// Writes in append mode, so existing file content is kept. A failing key is
					// printed and skipped.
					FileUtil.writeFile(content.toString(), backupFilename, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			LOGGER.error("备份redis中数据出错：", e);
			throw e;
		} finally {
			// The cache handle is closed whether or not the backup succeeded. Close errors are
			// printed, not thrown.
			if (redisCache != null) {
				try {
					redisCache.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * 恢复数据到redis
	 * 
	 * @param cacheName
	 *            缓存名
	 * @param backupFilename
	 *            备份的文件名
	 * @throws Exception
	 */
	public static void restoreRedisCache(String cacheName, String backupFilename) throws Exception {
		IRedisCache redisCache = null;
		try {
			redisCache = (IRedisCache) CacheFactory.getCache(cacheName);
			String content = FileUtil.readFile(backupFilename);
			if (!StringUtil.isBlank(content)) {
				// String.split drops trailing empty strings, so a final CRLF does not yield an
				// empty line.
				String[] lines = content.split(CommonUtil.getCRLF());
				for (String line : lines) {
					// 只按第一个等号拆分，值中可能含有等号
					String[] datas = line.split("=", 2);
					// A line without "=" yields a one-element array and datas[1] throws. That
					// error is logged and rethrown, while lines already put stay in Redis.
					redisCache.put(datas[0], datas[1]);
				}
			}
		} catch (Exception e) {
			LOGGER.error("将数据恢复到redis出错：", e);
			throw e;
		} finally {
			if (redisCache != null) {
				try {
					redisCache.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清理redis中匹配的数据
	 * 
	 * @param cacheName
	 *            缓存名
	 * @param matchExpr
	 *            需要清理的数据的匹配表达式
	 * @throws Exception
	 */
	public static void resetRedisCache(String cacheName, String matchExpr) throws Exception {
		IRedisCache redisCache = null;
		try {
			redisCache = (IRedisCache) CacheFactory.getCache(cacheName);
			// Matching keys are gathered before any removal. Each key is then deleted on its own,
			// and a failed delete is printed while the rest continue.
			Set<String> keys = redisCache.takeAllMatchKeys(matchExpr);
			for (String key : keys) {
				try {
					redisCache.remove(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			LOGGER.error("清理redis中数据出错：", e);
			throw e;
		} finally {
			// Closing happens even when collecting keys failed, and the original exception is
			// still rethrown afterwards.
			if (redisCache != null) {
				try {
					redisCache.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

}
