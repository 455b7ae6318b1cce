package com.ai.ipu.cache.util;

/**
 * Holder for configuration keys and defaults; it cannot be instantiated.
 */
public class IpuCacheConstant {

	private IpuCacheConstant() {
	}

	/**
	 * 操作系统常量
	 *
	 */
	public static class OS {
		/**
		 * 操作系统名称属性
		 */
		public static final String OS_TYPE = "os.name";
		/**
		 * windows操作系统
		 */
		public static final String WINDOWS = "Windows";
		/**
		 * linux操作系统
		 */
		public static final String LINUX = "Linux";
		/**
		 * mac操作系统
		 */
		public static final String MAC = "Mac";
		/**
		 * 其他操作系统
		 */
		public static final String OTHER = "Other";
	}

	/**
	 * 操作系统回车换行符
	 *
	 */
	public static class CRLF {
		/**
		 * Line separators per operating system, keyed like the OS names above.
		 */
		public static final String WINDOWS = "\r\n";
		public static final String LINUX = "\n";
		public static final String MAC = "\r";
	}
	
	/**
	 * Cache name returned by getCacheName when none is configured.
	 */
	public static final String DEFAULT_CONN_NAME = "default";

	/**
	 * Redis配置参数
	 *
	 */
	public static class Redis {
		/**
		 * 客户端类型,Jedis或JedisCluster或JedisSentinel
		 */
		public static final String CLIENT_TYPE = "clientType";
		/**
		 * 认证密码
		 */
		public static final String AUTH = "auth";
		/**
		 * 连接池大小
		 */
		public static final String POOL_SIZE = "poolSize";
		/**
		 * 最大空闲连接数
		 */
		public static final String MAX_IDLE = "maxIdle";
		/**
		 * 最小空闲连接数
		 */
		public static final String MIN_IDLE = "minIdle";

		/**
		 * 超时时间
		 */
		public static final String SO_TIMEOUT = "soTimeout";
		/**
		 * 连接超时时间
		 */
		public static final String CONN_TIMEOUT = "connTimeout";
		/**
		 * 最大重试次数
		 */
		public static final String MAX_ATTEMPTS = "maxAttempts";
		/**
		 * 服务Ip
		 */
		public static final String IP = "ip";
		/**
		 * 服务端口
		 */
		public static final String PORT = "port";
		/**
		 * master名称
		 */
		public static final String MASTER_NAME = "masterName";
		/**
		 * 是否启用事务
		 */
		public static final String NEED_TRANSCATION = "needTranscation";
		/**
		 * 是否使用Redisson
		 */
		public static final String NEED_REDISSON = "needRedisson";

		/**
		 * These strings are attribute names looked up in the cache configuration, so they must
		 * match its keys exactly as spelled, including needTranscation.
		 */
		private Redis() {
		}
	}

	/**
	 * 客户类型常量
	 *
	 */
	public static class ClientType {
		/**
		 * 普通Redis客户端
		 */
		public static final String JEDIS_CLIENT = "Jedis";
		/**
		 * Redis集群客户端
		 */
		public static final String JEDIS_CLUSTER_CLIENT = "JedisCluster";
		/**
		 * Redis哨兵客户端
		 */
		public static final String JEDIS_SENTINEL_CLIENT = "JedisSentinel";
		/**
		 * 分布式客户端
		 */
		public static final String REDISSON_CLIENT = "Redisson";

		/**
		 * JEDIS_CLIENT is the client type assumed when none is configured.
		 */
		private ClientType() {
		}
	}

	/**
	 * Redis常量
	 *
	 */
	public static class RedisConstant {
		/**
		 * 默认连接池大小
		 */
		public static final int DEFAULT_POOL_SIZE = 200;
		/**
		 * 默认最大空闲数量
		 */
		public static final int DEFAULT_MAX_IDLE = 200;
		/**
		 * 默认最小空闲数量
		 */
		public static final int DEFAULT_MIN_IDLE = 1;
		/**
		 * 默认超时时间
		 */
		public static final int DEFAULT_SO_TIMEOUT = 5000;
		/**
		 * 默认初始连接时间
		 */
		public static final int DEFAULT_CONN_TIMEOUT = 5000;
		/**
		 * 默认最大尝试次数
		 */
		public static final int DEFAULT_MAX_ATTEMPTS = 3;
		/**
		 * max wait millis in the case of when poolSize is bigger than maxTotal.
		 * Default: -1
		 */
		public static final int DEFAULT_MAX_WAIT_MILLIS = 3000;
		/**
		 * The number of milliseconds to sleep between runs of the idle object
		 * evictor thread. When positive, the idle object evictor thread starts,
		 * otherwise no idle object eviction is performed.
		 */
		public static final int DEFAULT_TIME_BETWEEN_EVICTION = 30000;
		/**
		 * The number of objects to examine during each run of the idle object
		 * evictor thread (if any).
		 */
		public static final int DEFAULT_NUM_TESTS_PER_EVICTION = 10;
		/**
		 * The minimum amount of time an object may sit idle in the pool before
		 * it is eligible for eviction by the idle object evictor.
		 */
		public static final int DEFAULT_MIN_EVICTABLE_IDLE = 60000;

		/**
		 * 默认master名称
		 */
		public static final String DEFAULT_MASTER_NAME = "mymaster";

		/**
		 * Pool defaults used by createPoolConfig. Times are in milliseconds: 3000 is a 3 s max
		 * wait, the evictor runs every 30000 ms (30 s), and connections idle at least 60000 ms (60
		 * s) become evictable.
		 */
		private RedisConstant() {
		}

	}
}
