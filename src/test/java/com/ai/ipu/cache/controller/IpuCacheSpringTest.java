package com.ai.ipu.cache.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.config.YamlPropertySourceFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;

import java.io.FileNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;

import redis.clients.jedis.Jedis;

/**
 * application.yml 给出缓存名和类型，application.properties 给出服务器
 */
public class IpuCacheSpringTest {

    private static AnnotationConfigApplicationContext context;

    @Configuration
    @ComponentScan("com.ai.ipu.cache")
    @EnableAspectJAutoProxy
    static class App {
        @Bean
        CacheController cacheController() {
            return new CacheController();
        }
    }

    /**
     * save checks that a connection is held while the call is still running, so a null after the
     * call can only come from work done around it.
     */
    public static class CacheController {
        public String save(String value) throws Exception {
            CacheFactory.getCache("springCache").put("spring:c", value);
            assertNotNull(RedisCacheFactory.takeJedis("springCache"));
            return value;
        }

        /**
         * fail calls save directly on the object, which bypasses the Spring proxy, so the
         * connection handling runs once, around fail itself.
         */
        public void fail() throws Exception {
            save("x");
            throw new IllegalStateException("boom");
        }
    }

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(App.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void settingsFromYmlAndPropertiesGiveRedisBeans() throws Exception {
        ICache cache = context.getBean(ICache.class);
        IRedisCache redisCache = context.getBean(IRedisCache.class);
        cache.put("spring:k", "v");
        assertEquals("v", redisCache.get("spring:k"));
        // A separate client reads the raw key bytes to prove the value reached the server itself
        // and not only the cache object.
        try (Jedis direct = new Jedis("127.0.0.1", 6379)) {
            assertNotNull(direct.get("spring:k".getBytes()));
        }
        CacheFactory.closeAll();
        try {
            // Loading a yml resource that is not on the classpath must raise FileNotFoundException
            // with a message.
            new YamlPropertySourceFactory().createPropertySource(null, new EncodedResource(new ClassPathResource("missing.yml")));
            fail();
        } catch (FileNotFoundException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void aspectClosesConnectionsAfterControllerCalls() throws Exception {
        CacheController controller = context.getBean(CacheController.class);
        assertEquals("v2", controller.save("v2"));
        // The proxy around save released the thread's connection when the method returned.
        assertNull(RedisCacheFactory.takeJedis("springCache"));
        try {
            controller.fail();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        // The connection is released even when the method throws, and the original exception
        // reaches the caller unchanged.
        assertNull(RedisCacheFactory.takeJedis("springCache"));
        // The value written before the throw stays in the cache; nothing is undone.
        assertEquals("x", CacheFactory.getCache("springCache").get("spring:c"));
        CacheFactory.closeAll();
    }
}
