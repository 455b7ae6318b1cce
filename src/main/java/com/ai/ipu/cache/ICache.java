/*
 * Common key-value contract, implemented in memory by JCache and extended by IRedisCache: store
 * with an optional expiry in seconds, read, remove, clear, test existence and close.
 */
package com.ai.ipu.cache;

/**
 * 缓存通用接口
 */
public interface ICache {

    boolean put(Object key, Object value) throws Exception;

    /**
     * 保存数据并设置有效期(单位:秒)
     */
    boolean put(Object key, Object value, int secondTimeout) throws Exception;

    Object get(Object key) throws Exception;

    boolean remove(Object key) throws Exception;

    void clear() throws Exception;

    boolean keyExists(String key);

    /**
     * 释放缓存连接
     */
    void close() throws Exception;
}
