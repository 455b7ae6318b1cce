/*
 * Checks the cluster cache, a cluster subscription and a sentinel-backed cache against live
 * servers. The cluster cache handles the same puts, scans, backups, counters and hash calls as the
 * single-server cache, but refuses clear.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

public class RedisClusterSentinelTest {

	@Test
	public void clusterCache() throws Exception {
		IRedisCache cache = (IRedisCache) CacheFactory.getCache("redisCluster");
		assertTrue(cache instanceof JedisClusterCache);
		// The {c} hash tag places both keys in the same cluster slot, and the pattern scan and
		// backup below look for that prefix.
		assertTrue(cache.put("{c}1", "v1"));
		assertTrue(cache.put("{c}2", "v2"));
		assertTrue(cache.put("other", "v3", 1));
		assertEquals("v1", cache.get("{c}1"));
		assertEquals("v3", cache.get("other"));
		Thread.sleep(1500);
		assertNull(cache.get("other"));
		assertEquals(new HashSet<String>(Arrays.asList("{c}1", "{c}2")), cache.takeAllMatchKeys("{c}*"));

		File file = File.createTempFile("cluster-backup", ".txt");
		file.delete();
		RedisCacheFactory.backupRedisCache("redisCluster", "{c}*", file.getPath());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("{c}2=v2"));
		file.delete();

		assertTrue(cache.remove("{c}1"));
		assertFalse(cache.keyExists("{c}1"));
		cache.remove("n");
		assertEquals(Long.valueOf(2), cache.incrBy("n", 2));
		assertTrue(cache.putMap("m", Collections.singletonMap("a", "1")));
		assertEquals("1", cache.getElementValue("m", "a"));
		cache.putMapElement("m", "b", "2");
		// putMapElement is true for an overwrite too, and delMapElement removes several fields in
		// one call.
		assertTrue(cache.putMapElement("m", "b", "3"));
		assertTrue(cache.delMapElement("m", "a", "b"));
		try {
			cache.put(null, "v");
			fail();
		} catch (IpuException e) {
			assertEquals("由于key值为空，导致保存数据到缓存操作失败", e.getMessage());
		}
		// Publishing with no subscriber reaches no one and returns 0.
		assertEquals(Long.valueOf(0), cache.publish("nobody", "hi"));
		try {
			// A cluster refuses clear with an exception carrying that message.
			cache.clear();
			fail();
		} catch (Exception e) {
			assertEquals("集群不支持clear", e.getMessage());
		}
	}

	@Test
	public void clusterSubscribe() throws Exception {
		// StringBuffer, because the subscriber thread appends to it.
		final StringBuffer received = new StringBuffer();
		final AbstractPubSubListener listener = new AbstractPubSubListener() {
			@Override
			public void onMessage(String channel, String message) {
				received.append(message);
				// Unsubscribing inside onMessage ends the blocking subscribe, so the thread can
				// finish within the join.
				unsubscribe();
			}
		};
		Thread subscriber = new Thread(() -> {
			try {
				((IRedisCache) CacheFactory.getCache("redisCluster")).subscribe("csub", listener, "cch");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		subscriber.start();
		IRedisCache cache = (IRedisCache) CacheFactory.getCache("redisCluster");
		// Waits up to 50 × 100 ms = 5 s for the subscription, since a message published before it
		// exists is not delivered.
		for (int i = 0; i < 50 && !listener.isSubscribed(); i++) {
			Thread.sleep(100);
		}
		// The subscription name is stored as a key while it is active.
		assertTrue(cache.keyExists("csub"));
		cache.publish("cch", "hello");
		subscriber.join(5000);
		assertEquals("hello", received.toString());
	}

	@Test
	public void sentinelCacheReachesTheMaster() throws Exception {
		IRedisCache cache = (IRedisCache) CacheFactory.getCache("redisSentinel");
		assertTrue(cache.put("sentinel:k", "v"));
		assertEquals("v", cache.get("sentinel:k"));
		HostAndPort master = RedisCacheFactory.getJedisSentinelPool("redisSentinel").getCurrentHostMaster();
		// The sentinel reports the master on port 6380, and a direct client there sees the key
		// written through the cache.
		assertEquals(6380, master.getPort());
		try (Jedis direct = new Jedis(master)) {
			assertTrue(direct.exists("sentinel:k"));
		}
		CacheFactory.closeAll();
	}
}
