/*
 * Exercises the JVM cache and the WadeMemCache through CacheFactory: storing, timed expiry,
 * removal, clearing and, for the mem cache, counters.
 */
package com.ai.ipu.cache.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;

import org.junit.Test;

public class JvmAndWadeMemCacheTest {

	@Test
	public void jvmCache() throws Exception {
		ICache cache = CacheFactory.getCache("jvm");
		assertTrue(cache instanceof JCache);
		// getCache returns one shared instance per name.
		assertSame(cache, CacheFactory.getCache("jvm"));
		cache.put("k", "v");
		cache.put("t", "soon gone", 1);
		// closeAll does not empty the JVM cache; the value is still there afterwards.
		CacheFactory.closeAll();
		assertEquals("v", CacheFactory.getCache("jvm").get("k"));
		assertTrue(cache.keyExists("t"));
		// The key had a one-second lifetime, so 1100 ms is enough for it to be gone.
		Thread.sleep(1100);
		assertFalse(cache.keyExists("t"));
		assertNull(cache.get("t"));
		assertTrue(cache.remove("k"));
		assertFalse(cache.remove("k"));
		cache.put("k", "v");
		cache.clear();
		assertFalse(cache.keyExists("k"));
	}

	@Test
	public void wadeMemCache() throws Exception {
		IMemCache cache = (IMemCache) CacheFactory.getCache("wadeMem");
		assertTrue(cache instanceof WadeMemCache);
		cache.clear();
		assertTrue(cache.put("k", "v"));
		assertEquals("v", cache.get("k"));
		assertTrue(cache.keyExists("k"));
		assertTrue(cache.remove("k"));
		assertFalse(cache.keyExists("k"));
		assertTrue(cache.put("t", "soon gone", 1));
		assertEquals("soon gone", cache.get("t"));
		// The mem cache gets a longer wait, 2100 ms, for its one-second entry.
		Thread.sleep(2100);
		assertNull(cache.get("t"));

		// Counters start from zero: 0+1=1, 1+4=5, 5-1=4, 4-3=1, and a decr on a missing key gives
		// 0.
		assertEquals(1, cache.incr("n"));
		assertEquals(5, cache.incr("n", 4));
		assertEquals(4, cache.decr("n"));
		assertEquals(1, cache.decr("n", 3));
		assertEquals(0, cache.decr("missing"));
		cache.clear();
		assertNull(cache.get("n"));
		try {
			// An empty key is refused with an IpuException.
			cache.put("", null);
			fail();
		} catch (IpuException e) {
			assertTrue(e.getMessage().contains("key值为空"));
		}
	}
}
