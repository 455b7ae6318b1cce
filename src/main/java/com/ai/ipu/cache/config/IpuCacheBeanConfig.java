/*
 * Exposes the configured cache as two Spring beans, each fetched from CacheFactory under the name
 * IpuCacheUtil reports. The redis bean casts the result, so a non-Redis cache fails at startup.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.util.IpuCacheUtil;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@Data
public class IpuCacheBeanConfig {
    @Autowired(required = false)
    IpuCacheUtil ipuCacheUtil;

    @Bean
    IRedisCache redisCache() throws Exception {
        return (IRedisCache) CacheFactory.getCache(IpuCacheUtil.getCacheName());
    }

    @Bean
    @Primary
    ICache icache() throws Exception {
        return CacheFactory.getCache(IpuCacheUtil.getCacheName());
    }
}
