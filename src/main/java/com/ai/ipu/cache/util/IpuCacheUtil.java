package com.ai.ipu.cache.util;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.config.IpuCacheYml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jsoup.helper.StringUtil;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Static access to cache settings. The yml bean overrides IpuCacheConfig only as a whole: when it
 * has a non-blank cache name and server IPs, each getter returns its yml value even if that value
 * is blank, with no fallback. Before Spring has run init, every setting comes from IpuCacheConfig.
 */
@Component
public class IpuCacheUtil {

	@Resource
	IpuCacheYml ipuCacheYml;

	private static IpuCacheUtil ipuCacheUtil;

	public void setIpuCacheYml(IpuCacheYml ipuCacheYml) {
		this.ipuCacheYml = ipuCacheYml;
	}

	@PostConstruct
	public void init() {
		// The static field gives the static getters access to the injected yml bean; until this
		// runs they see null.
		ipuCacheUtil = this;
		ipuCacheUtil.ipuCacheYml = ipuCacheYml;
	}

	/**
	 * 获取缓存cacheName
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getCacheName() throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			// Unlike the other getters, this one needs only the cache name, not the server IPs.
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())) {
				return ipuCacheUtil.ipuCacheYml.getCacheName();
			}
		}
		return IpuCacheConstant.DEFAULT_CONN_NAME;
	}

	/**
	 * 获取缓存的连接池大小
	 *
	 * @return
	 */
	public static String getPoolSize(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				// A blank yml poolSize is returned as is; createPoolConfig then falls back to its
				// default, not to IpuCacheConfig.
				return ipuCacheUtil.ipuCacheYml.getPoolSize();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.POOL_SIZE);
	}

	/**
	 * 获取最大空闲数
	 *
	 * @return
	 */
	public static String getMaxIdle(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getMaxIdle();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MAX_IDLE);
	}

	/**
	 * 获取最小空闲数
	 *
	 * @return
	 */
	public static String getMinIdle(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getMinIdle();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MIN_IDLE);
	}

	/**
	 * 获取redis服务器与客户端连接超时时间
	 *
	 * @return
	 */
	public static String getSoTimeout(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getSoTimeout();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.SO_TIMEOUT);
	}

	/**
	 * 获取redis服务器与客户端连接超时时间
	 *
	 * @return
	 */
	public static String getConnTimeout(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getConnTimeout();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.CONN_TIMEOUT);
	}

	/**
	 * 获取redis 集群操作 最大重试次数
	 *
	 * @return
	 */
	public static String getMaxAttempts(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getMaxAttempts();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MAX_ATTEMPTS);
	}

	/**
	 * 获取redis 认证密码
	 *
	 * @return
	 */
	public static String getAuth(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getAuth();
			}
		}
		return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.AUTH);
	}

	/**
	 * 获取缓存类型,Redis、aliRedis、memcached、other
	 *
	 * @return
	 */
	public static String getCacheType(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getCacheType();
			}
		}
		return IpuCacheConfig.getCacheType(cacheName);
	}

	/**
	 * 获取客户端类型,Jedis、JedisCluster、JedisSentinel
	 *
	 * @return
	 */
	public static String getClientType(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getClientType();
			}
		}
		// Defaults to "Jedis" when the config has no clientType.
		return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.CLIENT_TYPE,
				IpuCacheConstant.ClientType.JEDIS_CLIENT);
	}

	/**
	 * 获取master名称
	 *
	 * @return
	 */
	public static String getMasterName(String cacheName) throws Exception {
		// 环境变量优先
		if (ipuCacheUtil != null) {
			if (ipuCacheUtil.ipuCacheYml != null && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
					&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
				return ipuCacheUtil.ipuCacheYml.getMasterName();
			}
		}
		return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.MASTER_NAME,
				IpuCacheConstant.RedisConstant.DEFAULT_MASTER_NAME);
	}

	/**
	 * 获取服务管理集群
	 *
	 * @return
	 */
	public static List<Map<String, String>> getServers(String cacheName) throws Exception {
		List<Map<String, String>> clusterList = null;
		// 环境变量优先
		if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null
				&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
				&& !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
			clusterList = new ArrayList<>();
			String strServerIp = ipuCacheUtil.ipuCacheYml.getServerIps();
			// Each entry is ip or ip:port, with port 6379 if omitted. For example, "a:6380,b"
			// gives [{ip=a, port=6380}, {ip=b, port=6379}]. Entries are not trimmed, so any spaces
			// stay in ip and port.
			String[] serverIps = strServerIp.split(",");
			for (int i = 0; i < serverIps.length; i++) {
				Map<String, String> map = new HashMap<>();
				String[] servers = serverIps[i].split(":");
				map.put(IpuCacheConstant.Redis.IP, servers[0]);
				if (servers.length == 1) {
					map.put(IpuCacheConstant.Redis.PORT, "6379");
				} else {
					map.put(IpuCacheConstant.Redis.PORT, servers[1]);
				}
				clusterList.add(map);
			}
		} else {
			clusterList = IpuCacheConfig.getCacheServers(cacheName);
		}

		// A null or empty server list from either source is treated as a configuration error.
		if (null != clusterList && !clusterList.isEmpty()) {
			return clusterList;
		}
		throw new IllegalArgumentException("请确认server是否配置正确");
	}

	/**
	 * 创建连接池定制属性
	 *
	 * @param cacheName
	 */
	public static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
		JedisPoolConfig config = new JedisPoolConfig();
		// 连接耗尽时，是否阻塞，false，抛出异常；true，阻塞到超时（默认为true）
		config.setBlockWhenExhausted(false);
		int poolSize = IpuCacheConstant.RedisConstant.DEFAULT_POOL_SIZE;
		int maxIdle = IpuCacheConstant.RedisConstant.DEFAULT_MAX_IDLE;
		int minIdle = IpuCacheConstant.RedisConstant.DEFAULT_MIN_IDLE;
		String strPoolSize = getPoolSize(cacheName);
		String strMaxIdle = getMaxIdle(cacheName);
		String strMinIdle = getMinIdle(cacheName);
		// A blank value keeps the default; a non-numeric one throws NumberFormatException.
		if (!StringUtil.isBlank(strPoolSize)) {
			poolSize = Integer.parseInt(strPoolSize);
		}
		if (!StringUtil.isBlank(strMaxIdle)) {
			maxIdle = Integer.parseInt(strMaxIdle);
		}
		if (!StringUtil.isBlank(strMinIdle)) {
			minIdle = Integer.parseInt(strMinIdle);
		}

		// Because exhaustion does not block, borrowing beyond poolSize fails at once, and the max
		// wait set below has no effect.
		config.setMaxTotal(poolSize);
		config.setMaxIdle(maxIdle);
		config.setMinIdle(minIdle);
		// max wait millis in the case of when poolSize is bigger than maxTotal.
		// Default: -1
		config.setMaxWaitMillis(IpuCacheConstant.RedisConstant.DEFAULT_MAX_WAIT_MILLIS);
		// The number of milliseconds to sleep between runs of the idle object
		// evictor
		// thread. When positive, the idle object evictor thread starts,
		// otherwise
		// no idle object eviction is performed.
		config.setTimeBetweenEvictionRunsMillis(IpuCacheConstant.RedisConstant.DEFAULT_TIME_BETWEEN_EVICTION);
		// The number of objects to examine during each run of the idle object
		// evictor thread (if any).
		config.setNumTestsPerEvictionRun(IpuCacheConstant.RedisConstant.DEFAULT_NUM_TESTS_PER_EVICTION);
		// The minimum amount of time an object may sit idle in the pool before
		// it is eligible for eviction by the idle object evictor.
		config.setMinEvictableIdleTimeMillis(IpuCacheConstant.RedisConstant.DEFAULT_MIN_EVICTABLE_IDLE);
		// Test the connection whenever you get one from the pool.
		// According to your app code, you may or may not want this turned on.
		config.setTestOnBorrow(false);
		// Test the connection whenever you return one to the pool. This is more
		// expensive, but it means your pool will contain no failed connections.
		config.setTestOnReturn(false);
		// Test the connection quality of objects sitting idle in the pool.
		// This is a best-effort attempt to expire connections sitting idle that
		// may have
		// been closed by the server or other agents because they were not used.
		config.setTestWhileIdle(true);
		// Connections are not tested on borrow or return, so a dead one is found only by the idle
		// test, which runs every 30 s on up to 10 idle connections.
		return config;
	}

}
