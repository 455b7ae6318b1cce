package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisPubSubTransactionTest {

	@Test
	public void publishReachesSubscriberUntilUnsubscribe() throws Exception {
		// The queue lets the test wait, with a timeout, for a message delivered on the subscriber
		// thread.
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		final AbstractPubSubListener listener = new AbstractPubSubListener() {
			@Override
			public void onMessage(String channel, String message) {
				received.add(channel + ":" + message);
			}
		};
		Thread subscriber = new Thread(() -> {
			try {
				((IRedisCache) CacheFactory.getCache("redis")).subscribe("sub1", listener, "ch1", "ch2");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		subscriber.start();
		IRedisCache cache = (IRedisCache) CacheFactory.getCache("redis");
		// A message published before the subscription is in place would be lost, so the test waits
		// up to 5 s for it.
		for (int i = 0; i < 50 && !listener.isSubscribed(); i++) {
			Thread.sleep(100);
		}
		assertTrue(cache.keyExists("sub1"));
		// publish returns 1 for the one listening subscriber, -2 for an empty channel and -3 for
		// an empty message.
		assertEquals(Long.valueOf(1), cache.publish("ch2", "hello"));
		assertEquals("ch2:hello", received.poll(5, TimeUnit.SECONDS));
		assertEquals(Long.valueOf(-2), cache.publish("", "hello"));
		assertEquals(Long.valueOf(-3), cache.publish("ch1", ""));

		// Unsubscribing by name ends the blocking call, so the thread exits, the listener is no
		// longer registered and the name key is removed.
		cache.unsubscribe("sub1");
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());
		assertNull(RedisCacheFactory.getPubSubListener("sub1"));
		assertFalse(cache.keyExists("sub1"));
		CacheFactory.closeAll();
	}

	@Test
	public void transactionCommitsOrRollsBack() throws Exception {
		try (Jedis other = new Jedis("127.0.0.1", 6379)) {
			other.del("tx:a", "tx:b", "tx:c", "tx:n");
			other.set("tx:c", "old");

			ICache cache = CacheFactory.getCache("redisTrans");
			assertTrue(cache.put("tx:a", "1"));
			assertTrue(cache.put("tx:b", "2", 60));
			assertTrue(cache.remove("tx:c"));
			// The put is only queued, so another connection does not see it yet.
			assertFalse(other.exists("tx:a"));
			// After rollback none of the queued commands ran: tx:a and tx:b never appear and tx:c
			// survives.
			CacheFactory.rollback("redisTrans");
			CacheFactory.closeAll();
			assertFalse(other.exists("tx:a"));
			assertFalse(other.exists("tx:b"));
			assertTrue(other.exists("tx:c"));

			cache = CacheFactory.getCache("redisTrans");
			cache.put("tx:a", "1");
			cache.put("tx:b", "2", 60);
			cache.remove("tx:c");
			// A null value is refused in both put forms without losing the commands already
			// queued, which still run at commit.
			for (Integer timeout : new Integer[] { null, 60 }) {
				try {
					if (timeout == null) {
						cache.put("tx:n", null);
					} else {
						cache.put("tx:n", null, timeout);
					}
					fail();
				} catch (IpuException e) {
					assertEquals("由于value值为空，导致保存数据到缓存操作失败", e.getMessage());
				}
			}
			assertFalse(other.exists("tx:a"));
			CacheFactory.commit("redisTrans");
			CacheFactory.closeAll();
			assertTrue(other.exists("tx:a"));
			// The lifetime given in the timed put is applied when the queue runs.
			assertTrue(other.ttl("tx:b") > 0);
			assertFalse(other.exists("tx:c"));
			assertFalse(other.exists("tx:n"));
		}
	}

	@Test
	public void transactionReadsCountersAndMaps() throws Exception {
		try (Jedis other = new Jedis("127.0.0.1", 6379)) {
			other.del("tx:i", "tx:h");
			CacheFactory.getCache("redis").put("tx:r", "old");

			IRedisCache cache = (IRedisCache) CacheFactory.getCache("redisTrans");
			assertTrue(cache.put("tx:r", "new"));
			assertTrue(cache.keyExists("tx:r"));
			// Reads do not see the queue: get returns the stored old value, incr gives null, and
			// the hash looks empty until commit.
			assertEquals("old", cache.get("tx:r"));
			assertNotNull(cache.get("tx:r".getBytes()));
			assertNull(cache.incr("tx:i"));
			assertTrue(cache.putMapElement("tx:h", "a", "1"));
			assertEquals(0, cache.getMapLens("tx:h"));
			assertFalse(cache.mapElementExist("tx:h", "a"));
			CacheFactory.commit("redisTrans");
			CacheFactory.closeAll();
			// At commit the queued incr and hash write take effect: tx:i is 1 and tx:h has field
			// a.
			assertEquals("1", other.get("tx:i"));
			assertEquals("1", other.hget("tx:h", "a"));
			IRedisCache plain = (IRedisCache) CacheFactory.getCache("redis");
			assertEquals("new", plain.get("tx:r"));
			// On a cache without transactions, commit and rollback return without error.
			plain.commit();
			plain.rollback();
			CacheFactory.closeAll();
		}
	}

	@Test
	public void eachThreadCommitsItsOwnTransaction() throws Exception {
		try (Jedis other = new Jedis("127.0.0.1", 6379)) {
			other.del("tx:main", "tx:thread");
			CacheFactory.getCache("redisTrans").put("tx:main", "1");
			// The thread commits only its own put; the main thread's put stays queued until the
			// main thread commits.
			Thread thread = new Thread(() -> {
				try {
					CacheFactory.getCache("redisTrans").put("tx:thread", "2");
					CacheFactory.commit("redisTrans");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} finally {
					// Each thread closes its own connections when done.
					CacheFactory.closeAll();
				}
			});
			thread.start();
			thread.join(5000);
			assertTrue(other.exists("tx:thread"));
			assertFalse(other.exists("tx:main"));
			CacheFactory.commit("redisTrans");
			CacheFactory.closeAll();
			assertTrue(other.exists("tx:main"));
		}
	}
}
