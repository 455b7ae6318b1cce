/*
 * Checks how IpuCacheConfig and CacheFactory answer questions about the configured caches: which
 * names exist, their type, servers and attributes with fallbacks, versioned names, tenants and
 * feature switches. The assertions depend on cache definitions loaded from the classpath, such as
 * redisCluster with three servers and redisTrans with a version, a tenant and transactions turned
 * on. Two tests cover other sources of settings: yml values on IpuCacheUtil, and parsed XML handed
 * to parseIpuConfig.
 */
package com.ai.ipu.cache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IpuCacheConfigTest {

    @Test
    public void readsIpuCacheXmlWhenSpringFileIsMissing() throws Exception {
        // A name counts as an IPU cache only when it is defined; for an undefined name
        // getCacheType gives null rather than throwing.
        assertTrue(CacheFactory.isIpuCache("redisCluster"));
        assertFalse(CacheFactory.isIpuCache("unknown"));
        assertEquals("redis", IpuCacheConfig.getCacheType("redisCluster"));
        assertEquals("jvm", IpuCacheConfig.getCacheType("jvm"));
        assertNull(IpuCacheConfig.getCacheType("unknown"));

        // Each server is a map from attribute name to string value, so the port is compared as
        // text.
        List<Map<String, String>> servers = IpuCacheConfig.getCacheServers("redisCluster");
        assertEquals(3, servers.size());
        assertEquals("7001", servers.get(1).get("port"));
        assertEquals("127.0.0.1", servers.get(1).get("ip"));
        assertEquals("JedisCluster", IpuCacheConfig.getCacheAttr("redisCluster", "clientType"));
        assertNull(IpuCacheConfig.getCacheAttr("redisCluster", "auth"));
        assertNull(IpuCacheConfig.getCacheAttr("unknown", "auth"));
        // A configured value wins over the fallback: maxAttempts is set to 5, so the supplied 3 is
        // ignored.
        assertEquals("5", IpuCacheConfig.getCacheDefaultAttr("redisCluster", "maxAttempts", "3"));
        assertEquals("mymaster", IpuCacheConfig.getCacheDefaultAttr("redisSentinel", "masterName", "mymaster"));
    }

    @Test
    public void versionTenantAndSwitches() throws Exception {
        // The fixed name is the cache name with its version added. Passing a fixed name back in
        // returns it unchanged, and so does a name with no version, such as unknown.
        String fixed = IpuCacheConfig.getFixedCacheName("redisTrans");
        assertTrue(fixed.contains("2.0"));
        assertEquals(fixed, IpuCacheConfig.getFixedCacheName(fixed));
        assertEquals("tenant1", IpuCacheConfig.getTenantID("redisTrans"));
        assertNull(IpuCacheConfig.getTenantID("redis"));
        assertTrue(IpuCacheConfig.needTranscation("redisTrans"));
        assertFalse(IpuCacheConfig.needTranscation("redis"));
        assertFalse(IpuCacheConfig.needRedisson("redis"));
        assertEquals("unknown", IpuCacheConfig.getFixedCacheName("unknown"));
    }

    @Test
    public void springSettingsWithoutServersLeavePoolSizeToXml() throws Exception {
        IpuCacheYml yml = new IpuCacheYml();
        yml.cacheName = "redis";
        yml.poolSize = "10";
        IpuCacheUtil util = new IpuCacheUtil();
        util.setIpuCacheYml(yml);
        util.init();
        try {
            // The yml asks for 10, but with no servers listed the value 20 from the XML definition
            // still applies.
            assertEquals("20", IpuCacheUtil.getPoolSize("redis"));
        } finally {
            // getPoolSize is static, so the yml is cleared in finally to keep this setting out of
            // later tests.
            util.setIpuCacheYml(null);
        }
    }

    @Test
    public void pushedConfigAddsItsCaches() throws Exception {
        String xml = "<caches><cache name=\"pushed\" type=\"jvm\"><config name=\"needRedisson\" value=\"true\"/>"
                + "<servers><server ip=\"127.0.0.1\" port=\"6390\"/></servers></cache></caches>";
        // Dom4jHelper turns the XML into nested maps, the shape parseIpuConfig reads; the second
        // argument names the source of the push.
        HashMap<String, Object> data = new Dom4jHelper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getAll();
        Map<String, Object> parsed = IpuCacheConfig.parseIpuConfig(data, "center");
        // One cache element yields one entry, and its type, config and servers become readable
        // through the usual lookups.
        assertEquals(1, parsed.size());
        assertTrue(CacheFactory.isIpuCache("pushed"));
        assertEquals("jvm", IpuCacheConfig.getCacheType("pushed"));
        assertTrue(IpuCacheConfig.needRedisson("pushed"));
        assertEquals("6390", IpuCacheConfig.getCacheServers("pushed").get(0).get("port"));
        // redis still resolves after the push, so parsing adds caches rather than replacing the
        // set already loaded.
        assertTrue(CacheFactory.isIpuCache("redis"));
        try {
            // An empty map is refused with an IpuException whose message names the source, here
            // center.
            IpuCacheConfig.parseIpuConfig(new HashMap<String, Object>(), "center");
            fail();
        } catch (IpuException e) {
            assertTrue(e.getMessage().contains("center"));
        }
    }
}
