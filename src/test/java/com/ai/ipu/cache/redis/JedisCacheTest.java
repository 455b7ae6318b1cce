/*
 * Runs the redis cache against a live server. It covers plain and serialized values, byte keys,
 * expiry, counters and hash fields. It also covers refused null input, pattern scans with backup,
 * reset and restore through a text file, and the return of the thread's Jedis connection. Every
 * test closes all cache connections afterwards, so a connection taken in one test is not still
 * held in the next.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisCacheTest {

	/**
	 * getCache hands back the general ICache type, so the cast reaches the Redis-only methods.
	 */
	private IRedisCache cache() throws Exception {
		return (IRedisCache) CacheFactory.getCache("redis");
	}

	@After
	public void closeConnections() {
		CacheFactory.closeAll();
	}

	@Test
	public void keysAndValues() throws Exception {
		IRedisCache cache = cache();
		assertTrue(cache.put("kv:s", "text"));
		assertEquals("text", cache.get("kv:s"));
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("a", 1);
		assertTrue(cache.put("kv:m", map));
		// A non-string value comes back as an equal object, so it is stored in serialized form.
		assertEquals(map, cache.get("kv:m"));
		byte[] raw = { 1, 2, 3 };
		assertTrue(cache.put("kv:b".getBytes(), raw));
		// Byte-array keys and values are kept as given, for callers that do their own encoding.
		assertArrayEquals(raw, (byte[]) cache.get("kv:b".getBytes()));
		assertTrue(cache.keyExists("kv:s"));
		assertTrue(cache.remove("kv:s"));
		assertFalse(cache.keyExists("kv:s"));
		assertNull(cache.get("kv:s"));
		// An empty key reads as null.
		assertNull(cache.get(""));

		assertTrue(cache.put("kv:t", "soon gone", 1));
		assertEquals("soon gone", cache.get("kv:t"));
		// 1500 ms is past the one-second lifetime set just above.
		Thread.sleep(1500);
		assertNull(cache.get("kv:t"));

		cache.clear();
		assertFalse(cache.keyExists("kv:m"));
	}

	@Test
	public void countersAndExpiry() throws Exception {
		IRedisCache cache = cache();
		cache.remove("cnt");
		// The counter was removed first, so it starts at 0: incr gives 1 and incrBy 5 gives 6.
		assertEquals(Long.valueOf(1), cache.incr("cnt"));
		assertEquals(Long.valueOf(6), cache.incrBy("cnt", 5));
		assertEquals(Long.valueOf(1), cache.expire("cnt", 1));
		cache.incr("cnt2");
		// expireAt takes a Unix time in seconds, hence the milliseconds divided by 1000, plus one
		// second.
		assertEquals(Long.valueOf(1), cache.expireAt("cnt2", System.currentTimeMillis() / 1000 + 1));
		Thread.sleep(2100);
		assertFalse(cache.keyExists("cnt"));
		assertFalse(cache.keyExists("cnt2"));
		// expire returns 1 when it set a lifetime and 0 once the key no longer exists.
		assertEquals(Long.valueOf(0), cache.expire("cnt", 1));
	}

	@Test
	public void maps() throws Exception {
		IRedisCache cache = cache();
		cache.remove("h");
		Map<String, String> map = new HashMap<String, String>();
		map.put("b", "2");
		map.put("a", "1");
		assertTrue(cache.putMap("h", map));
		assertTrue(cache.putMapElement("h", "c", "3"));
		// putMapElement reports true for an overwrite as well as for a new field.
		assertTrue(cache.putMapElement("h", "c", "33"));
		assertEquals(3, cache.getMapLens("h"));
		assertEquals(Arrays.asList("c", "b", "a"), new java.util.ArrayList<String>(cache.getMapKeys("h")));
		assertEquals(3, cache.getMapVals("h").size());
		// takeMapVals returns values in argument order, with null for a missing field and an empty
		// list for a missing hash.
		assertEquals(Arrays.asList("1", "33", null), cache.takeMapVals("h", "a", "c", "x"));
		assertTrue(cache.takeMapVals("missing", "a").isEmpty());
		assertEquals("33", cache.getElementValue("h", "c"));
		assertNull(cache.getElementValue("h", "x"));
		assertTrue(cache.mapElementExist("h", "a"));
		assertTrue(cache.delMapElement("h", "a"));
		// delMapElement is true only when a field was actually removed.
		assertFalse(cache.delMapElement("h", "a"));
		assertFalse(cache.mapElementExist("h", "a"));
		assertTrue(cache.delMapElement("h", "b", "c"));
	}

	@Test
	public void nullKeyOrValueIsRefusedBeforeRedis() throws Exception {
		IRedisCache cache = cache();
		byte[] serializedNull = { (byte) 0xAC, (byte) 0xED, 0, 5, 0x70 };
		cache.remove("null:k");
		// serializedNull is cleared beforehand, so the null read at the end shows that no refused
		// put wrote under that key.
		cache.remove(serializedNull);
		// Each row holds key, value and the word expected in the message; a fourth entry, when
		// present, is a lifetime that selects the timed put.
		Object[][] calls = { { null, "v", "key" }, { "null:k", null, "value" }, { null, "v", "key", 60 } };
		for (Object[] call : calls) {
			try {
				if (call.length == 4) {
					cache.put(call[0], call[1], (Integer) call[3]);
				} else {
					cache.put(call[0], call[1]);
				}
				fail();
			} catch (IpuException e) {
				assertEquals("由于" + call[2] + "值为空，导致保存数据到缓存操作失败", e.getMessage());
			}
		}
		assertFalse(cache.keyExists("null:k"));
		assertNull(cache.get(serializedNull));
		assertTrue(cache.put("null:after", "ok"));
		assertEquals("ok", cache.get("null:after"));
	}

	@Test
	public void scanBackupResetRestore() throws Exception {
		IRedisCache cache = cache();
		cache.put("bk:1", "v1");
		cache.put("bk:2", "a=b");
		cache.put("other", "x");
		// Only keys matching the pattern are returned; other stays out.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("bk:1", "bk:2")), cache.takeAllMatchKeys("bk:*"));
		// An empty pattern or a bare asterisk is refused with an IpuException.
		for (String refused : new String[] { "", "*" }) {
			try {
				cache.takeAllMatchKeys(refused);
				fail();
			} catch (IpuException e) {
				assertTrue(e.getMessage().contains("入参错误"));
			}
		}
		File file = File.createTempFile("redis-backup", ".txt");
		// Only the temporary path is wanted; the backup writes the file itself.
		file.delete();
		RedisCacheFactory.backupRedisCache("redis", "bk:*", file.getPath());
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Each backed-up key is one line of key=value, and a value holding an equals sign is
		// written whole.
		assertTrue(content.contains("bk:1=v1\n"));
		assertTrue(content.contains("bk:2=a=b\n"));

		// Reset deletes only the keys matching the pattern.
		RedisCacheFactory.resetRedisCache("redis", "bk:*");
		cache = cache();
		assertTrue(cache.takeAllMatchKeys("bk:*").isEmpty());
		assertTrue(cache.keyExists("other"));

		RedisCacheFactory.restoreRedisCache("redis", file.getPath());
		cache = cache();
		assertEquals("v1", cache.get("bk:1"));
		assertEquals("a=b", cache.get("bk:2"));
		// A line without an equals sign makes restore throw ArrayIndexOutOfBoundsException, yet
		// the line before it has already been written, so bk:3 reads back as v3.
		Files.write(file.toPath(), "bk:3=v3\nno equals sign\n".getBytes(StandardCharsets.UTF_8));
		try {
			RedisCacheFactory.restoreRedisCache("redis", file.getPath());
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
			assertEquals("v3", cache().get("bk:3"));
		}
		file.delete();
	}

	@Test
	public void connectionsGoBackToThePool() throws Exception {
		ICache cache = cache();
		cache.put("conn", "1");
		// takeJedis shows the connection the thread currently holds. close, closeAll and
		// resetCache each hand it back, and the next read takes a fresh one.
		Jedis first = RedisCacheFactory.takeJedis("redis");
		assertNotNull(first);
		CacheFactory.close("redis", cache);
		assertNull(RedisCacheFactory.takeJedis("redis"));
		assertEquals("1", cache.get("conn"));

		CacheFactory.closeAll();
		assertNull(RedisCacheFactory.takeJedis("redis"));
		assertEquals("1", cache().get("conn"));

		CacheFactory.resetCache();
		assertNull(RedisCacheFactory.takeJedis("redis"));
		assertEquals("1", cache().get("conn"));

		// After the held connection is dropped, the next read still succeeds and the pool counts
		// one active connection.
		RedisCacheFactory.takeJedis("redis").disconnect();
		assertEquals("1", cache().get("conn"));
		assertEquals(1, RedisCacheFactory.getJedisPool("redis").getNumActive());
	}

	@Test
	public void unreachableServerGivesItsCause() throws Exception {
		// A server that cannot be reached surfaces as an IpuException whose cause is the
		// JedisConnectionException.
		try {
			CacheFactory.getCache("redisDown").put("k", "v");
			fail();
		} catch (IpuException e) {
			assertTrue(e.getCause() instanceof JedisConnectionException);
		}
	}
}
