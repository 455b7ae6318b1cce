/*
 * Holds the cache connection settings, injected by Spring from ipu.cache.* placeholders, for the
 * subclasses that bind them from a property file or a YAML file. Every value is kept as a String,
 * numbers and flags included, so callers of the getters must parse them.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.beans.factory.annotation.Value;

@NonJavaDoc
public class IpuCacheBase {

    /**
     * The empty default after the colon means a missing key yields an empty string, not a startup
     * failure; the same holds for type, serverIps, clientType, auth and masterName.
     */
    @Value("${ipu.cache.name:}")
    protected String cacheName;
    @Value("${ipu.cache.type:}")
    protected String cacheType;
    @Value("${ipu.cache.serverIps:}")
    protected String serverIps;
    @Value("${ipu.cache.clientType:}")
    protected String clientType;
    @Value("${ipu.cache.auth:}")
    protected String auth;
    /**
     * Pool sizing defaults apply when the key is absent: poolSize 10, maxIdle 10, minIdle 0.
     */
    @Value("${ipu.cache.poolSize:10}")
    protected String poolSize;
    @Value("${ipu.cache.maxIdle:10}")
    protected String maxIdle;
    @Value("${ipu.cache.minIdle:0}")
    protected String minIdle;
    /**
     * Both timeouts default to the text 5000; any unit is decided by whoever parses the value.
     */
    @Value("${ipu.cache.soTimeout:5000}")
    protected String soTimeout;
    @Value("${ipu.cache.connTimeout:5000}")
    protected String connTimeout;
    /**
     * Defaults to 3 when not configured.
     */
    @Value("${ipu.cache.maxAttempts:3}")
    protected String maxAttempts;
    /**
     * A boolean flag kept as the string false by default; the key keeps this exact spelling, so
     * configuration files must use it too.
     */
    @Value("${ipu.cache.needTranscation:false}")
    protected String needTranscation;
    @Value("${ipu.cache.masterName:}")
    protected String masterName;

    public String getCacheName() {
        return cacheName;
    }

    public String getCacheType() {
        return cacheType;
    }

    public String getServerIps() {
        return serverIps;
    }

    public String getClientType() {
        return clientType;
    }

    public String getAuth() {
        return auth;
    }

    public String getPoolSize() {
        return poolSize;
    }

    public String getMaxIdle() {
        return maxIdle;
    }

    public String getMinIdle() {
        return minIdle;
    }

    public String getSoTimeout() {
        return soTimeout;
    }

    public String getConnTimeout() {
        return connTimeout;
    }

    public String getMaxAttempts() {
        return maxAttempts;
    }

    public String getNeedTranscation() {
        return needTranscation;
    }

    public String getMasterName() {
        return masterName;
    }
}
