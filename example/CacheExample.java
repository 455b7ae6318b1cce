/*
 * Runs the Redis cache through the factory in sequence: a string is put and read back, a counter
 * is reset and then incremented, and a hash is written and queried. All cached connections are
 * released at the end.
 */
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;

import java.util.HashMap;
import java.util.Map;

/**
 * 示例：ipu-cache.xml 在classpath上，通过CacheFactory读写redis缓存
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        IRedisCache cache = (IRedisCache) CacheFactory.getCache("demo");
        cache.put("greeting", "hello ipu-cache");
        System.out.println("get greeting -> " + cache.get("greeting"));

        // Removing the key first means the counter does not continue from a value left by an
        // earlier run.
        cache.remove("visits");
        cache.incr("visits");
        System.out.println("incrBy visits 10 -> " + cache.incrBy("visits", 10));

        Map<String, String> user = new HashMap<String, String>();
        user.put("name", "Li Lei");
        user.put("city", "Nanjing");
        cache.putMap("user:1", user);
        System.out.println("user:1 keys -> " + cache.getMapKeys("user:1"));
        System.out.println("user:1 city -> " + cache.getElementValue("user:1", "city"));

        // closeAll must stay after the last cache call, since the cache obtained above is used up
        // to this point.
        CacheFactory.closeAll();
    }
}
