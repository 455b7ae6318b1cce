/*
 * Builds cache instances by type and name, taking the type from configuration and falling back to
 * redis when none is set. Redis-backed instances are registered in a per-thread map, so commit,
 * rollback and closeAll on a thread act only on the connections that thread obtained. jvm caches
 * live in one process-wide map shared by all threads, while wadeMem gets a new instance per call
 * that is never registered. The expected order on a thread is getCache, then commit or rollback,
 * then closeAll; resetCache clears the registries.
 */
package com.ai.ipu.cache;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ai.ipu.cache.redis.impl.JedisTransaction;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    /**
     * Process-wide registry of jvm caches keyed by cache name, so every thread asking for the same
     * name gets the same JCache.
     */
    private static Map<String, ICache> caches = new ConcurrentHashMap<>();

    // redis缓存使用当前线程的连接，按线程登记
    private static final ThreadLocal<Map<String, ICache>> redisCaches = ThreadLocal.withInitial(HashMap::new);

    /**
     * <p>
     * 构造函数
     * </p>
     */
    private CacheFactory() {
    }

    public enum CacheType {
        // memcache
        mem,
        // redis, 客户端类型为JedisCluster时使用集群方式连接
        redis,
        // jvm, 基于内存缓存, 只适用于单个jvm
        jvm,
        // wadeMem, 基于wade内存缓存
        wadeMem
    }

    /**
     * Used when the configuration gives no type for a cache name; it must equal a CacheType
     * constant name exactly, because getCache(String) passes it to valueOf.
     */
    public static final String DEFAULT_CACHE_TYPE = "redis";

    /**
     * 根据缓存类型获取实例
     *
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static ICache getCache(CacheType type, String cacheName) throws Exception {
        // For redis, each call builds a new instance and replaces any earlier one registered under
        // that name on the calling thread.
        return createCache(type, cacheName);
    }

    /**
     * 根据缓存名称获取Cache
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static ICache getCache(String cacheName) throws Exception {
        String cacheType = IpuCacheUtil.getCacheType(cacheName);
        cacheType = cacheType == null ? DEFAULT_CACHE_TYPE : cacheType;
        // valueOf is case-sensitive and throws IllegalArgumentException for any configured type
        // that is not a constant name, for example "Redis".
        return getCache(CacheType.valueOf(cacheType), cacheName);
    }

    private static ICache createCache(CacheType type, String cacheName) throws Exception {
        switch (type) {
            case redis:
                // The client type is compared case-insensitively; any other value, including null,
                // leads to a JedisTransaction.
                String jedisType = IpuCacheUtil.getClientType(cacheName);
                if ("JedisCluster".equalsIgnoreCase(jedisType)) {
                    // Registering in the thread-local map is what lets commit, rollback and
                    // closeAll on this same thread find the instance later.
                    redisCaches.get().put(cacheName, new JedisClusterCache(cacheName));
                    return redisCaches.get().get(cacheName);
                }
                redisCaches.get().put(cacheName, new JedisTransaction(cacheName));
                return redisCaches.get().get(cacheName);
            case jvm:
                if (!caches.containsKey(cacheName)) {
                    // putIfAbsent keeps only the first JCache if two threads pass the containsKey
                    // check together, so both return the same instance from get.
                    caches.putIfAbsent(cacheName, new JCache());
                }
                return caches.get(cacheName);
            case wadeMem:
                // Not registered anywhere, so closeAll, commit and rollback never see this
                // instance.
                return new WadeMemCache(cacheName);
            default:
                return null;
        }
    }

    /**
     * 判断该缓存名是否在配置中定义为ipu缓存
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static boolean isIpuCache(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = IpuCacheConfig.getCacheEntity(cacheName);
        // True only when the configuration holds a non-empty entry for the name.
        return cacheEntity == null || cacheEntity.isEmpty() ? false : true;
    }

    public static void close(String cacheName, ICache cache) throws Exception {
        if (cache == null) {
            return;
        }
        // Only the two redis implementations are closed; other types are ignored, and the instance
        // stays in the thread map.
        if (cache instanceof JedisTransaction) {
            cache.close();
        }
        if (cache instanceof JedisClusterCache) {
            cache.close();
        }
    }

    /**
     * <p>
     * 释放当前线程的所有链接
     * </P>
     */
    public static void closeAll() {
        // Walks only the calling thread's instances; the entries remain in the map after being
        // closed.
        Iterator<Map.Entry<String, ICache>> it = redisCaches.get().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ICache> entry = it.next();
            try {
                // Failures are swallowed so one failing close does not stop the rest from being
                // closed.
                entry.getValue().close();
            } catch (Exception e) {
            }
        }
        RedisCacheFactory.closeAll();
    }

    /**
     * 重置缓存
     */
    public static void resetCache() {
        caches.clear();
        // remove clears only the calling thread's redis map, while clear on the jvm map affects
        // all threads.
        redisCaches.remove();
        RedisCacheFactory.resetRedis();
    }

    /**
     * 提交事务
     *
     * @param cacheName
     */
    public static void commit(String cacheName) {
        // Looks only in the current thread's map, so commit must run on the thread that called
        // getCache; it does nothing if no instance is found or the cache's needTranscation
        // attribute is not true.
        ICache cache = redisCaches.get().get(cacheName);
        if (cache != null && IpuCacheConfig.needTranscation(cacheName)) {
            if (cache instanceof JedisTransaction) {
                ((JedisTransaction) cache).commit();
            }
            if (cache instanceof JedisClusterCache) {
                ((JedisClusterCache) cache).commit();
            }
        }
    }

    /**
     * 回滚
     */
    public static void rollback(String cacheName) {
        // Follows the same lookup and the same needTranscation check as commit.
        ICache cache = redisCaches.get().get(cacheName);
        if (cache != null && IpuCacheConfig.needTranscation(cacheName)) {
            if (cache instanceof JedisTransaction) {
                ((JedisTransaction) cache).rollback();
            }
            if (cache instanceof JedisClusterCache) {
                ((JedisClusterCache) cache).rollback();
            }
        }
    }
}
