/*
 * Loads cache definitions from an XML resource on the classpath into a singleton created lazily,
 * flattening each cache into a map of name, type, attribute map and server list. Each map is
 * stored in BaseConfig under a "fixed name" derived from the cache name and its version attribute,
 * and every static accessor first turns the caller's name into that fixed name before reading.
 * ipu-spring-cache.xml is tried first and ipu-cache.xml second; a missing file is logged rather
 * than thrown. Configuration pushed in through the static parseIpuConfig is parsed the same way
 * and added to what the files already loaded.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;

/**
 * 中心配置描述单例对象
 *
 */
@NonJavaDoc
public class IpuCacheConfig extends BaseConfig {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(IpuCacheConfig.class);

    /**
     * Primary resource name; it is also recorded as the data source name whichever file or push
     * supplied the data.
     */
    private static final String CACHE_CONFIG_FILE = "ipu-spring-cache.xml";

    // 一级节点
    private static final String ROOT_PATH = "caches";

    // 二级节点
    private static final String CONFIG_PATH = "cache";
    // 二级节点属性
    private static final String CONFIG_PATH_ATTR = "cache_attr";

    // 三级节点
    private static final String SERVERS_PATH = "servers";

    // 三级节点属性
    private static final String CONFIG_ATTR = "config_attr";

    // 四级节点属性
    private static final String SERVER_ATTR = "server_attr";

    /**
     * Keys of the per-cache map built by parseIpuConfig; ATTR_NAME, ATTR_VALUE and ATTR_TYPE are
     * attribute keys inside the parsed XML.
     */
    public static final String CACHE_NAME = "cache_name";

    private static final String CACHE_TYPE = "cache_type";

    private static final String CACHE_SERVER = "cache_server";

    private static final String CACHE_ATTR = "cache_attr";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_VALUE = "value";

    private static final String ATTR_TYPE = "type";

    /**
     * Created by the first getInstance call, which is also when the XML files are read.
     */
    private static IpuCacheConfig config;

    private IpuCacheConfig() throws Exception {
        try {
            Dom4jHelper dh = new Dom4jHelper(super.getClass().getClassLoader().getResourceAsStream(CACHE_CONFIG_FILE));
            log.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));

        } catch (DocumentException e) {
            boolean warning = false;
            // A DocumentException whose nested cause is a NullPointerException is taken to mean
            // the resource was absent, which is what separates a missing file from a malformed one
            // here.
            if (e.getNestedException().getCause() instanceof NullPointerException) {
                try {
                    Dom4jHelper dh = new Dom4jHelper(super.getClass().getClassLoader().getResourceAsStream("ipu-cache.xml"));
                    log.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));
                } catch (DocumentException e1) {
                    if (e1.getNestedException().getCause() instanceof NullPointerException) {
                        // Set only when both resources are absent; a malformed fallback file is
                        // logged as an error instead.
                        warning = true;
                    } else {
                        log.error("装载ipu-spring-cache配置文件：ipu-cache.xml出错。", e1);
                    }
                }
            } else {
                log.error("装载ipu-spring-cache配置文件：" + CACHE_CONFIG_FILE + "出错。", e);
            }

            if (warning) {
                log.warn("没有找到ipu-cache.xml、" + CACHE_CONFIG_FILE + "；如果application.properties或application.yml里"
                        + "也没有配置ipu.cache，缓存api将无法正常使用。");
            }
        }
        // Runs whether or not any file was parsed, so the source is always recorded as a local
        // file at first.
        super.setDataSource("ipu-spring-cache.xml", "localFile");
    }

    public static IpuCacheConfig getInstance() throws Exception {
        if (config == null) {
            config = new IpuCacheConfig();
        }
        return config;
    }

    public static Map<String, Object> getCacheEntity(String cacheName) throws Exception {
        // Returns null when no cache is configured under the name's fixed form.
        return (Map<String, Object>) getInstance().getConfs().get(getInstance().getFixedName(cacheName));
    }

    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        return (List<Map<String, String>>) ((Map) getInstance().getConfs(getInstance().getFixedName(cacheName))).get(CACHE_SERVER);
    }

    public static String getCacheAttr(String cacheName, String name) throws Exception {
        Map<String, Map<String, String>> confs = (Map) getInstance().getConfs(getInstance().getFixedName(cacheName));
        // Null when the cache or its attribute section is absent, letting getCacheDefaultAttr
        // supply a default.
        if (confs == null || confs.get(CACHE_ATTR) == null) {
            return null;
        }
        return confs.get(CACHE_ATTR).get(name);
    }

    public static String getCacheDefaultAttr(String cacheName, String name, String defaultValue) throws Exception {

        String value = getCacheAttr(cacheName, name);
        // The default applies only to a missing attribute; an empty string is returned as it is.
        return value == null ? defaultValue : value;
    }

    public static String getCacheType(String cacheName) throws Exception {
        Object cache = getInstance().getConfs().get(getInstance().getFixedName(cacheName));
        if (cache == null) {
            return null;
        }
        // A null result here lets CacheFactory fall back to its default redis type.
        return (String) ((Map<String, Object>) cache).get(CACHE_TYPE);
    }

    /**
     * 推送接口
     *
     * @param source report
     * @return Map<String,T>
     * @throws Exception Exception
     */
    public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {

        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
        }
        // Going through getInstance loads the XML files first if needed, so pushed caches are
        // added on top of them and a cache with the same fixed name replaces the earlier entry.
        Map<String, Object> map = getInstance().parseIpuConfig(data);
        log.debug("parseIpuConfig result:" + map);
        getInstance().setDataSource("ipu-spring-cache.xml", source);
        return map;

    }

    public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置文件" + CACHE_CONFIG_FILE);
        }
        Map<String, Object> ipuCache = new HashMap<String, Object>();
        // Expected shape: a "caches" list whose elements each hold cache_attr (name, type) and a
        // "cache" list of items carrying either config_attr (name, value) or a "servers" list of
        // server_attr maps.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);
        for (Map<String, Object> config : configs) {
            Map<String, Object> cacheMap = new HashMap<String, Object>();
            List<Map<String, String>> cacheServer = new ArrayList<Map<String, String>>();
            Map<String, String> configAttr = new HashMap<String, String>();

            Map<String, String> cacheAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
            List<Map<String, Object>> cacheList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
            for (Map<String, Object> map : cacheList) {
                // An item holding both config_attr and servers is read only as an attribute.
                if (map.get(CONFIG_ATTR) != null) {
                    Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
                    // When an attribute name repeats within one cache, the last value wins.
                    configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
                } else if (map.get(SERVERS_PATH) != null) {
                    List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
                    for (Map<String, Object> server : serverList) {
                        cacheServer.add((Map<String, String>) server.get(SERVER_ATTR));
                    }
                }

            }
            cacheMap.put(CACHE_NAME, cacheAttrMap.get(ATTR_NAME));
            cacheMap.put(CACHE_TYPE, cacheAttrMap.get(ATTR_TYPE));
            cacheMap.put(CACHE_ATTR, configAttr);
            cacheMap.put(CACHE_SERVER, cacheServer);
            // Without a version attribute the version "0.0" is used, so a name always maps to some
            // fixed name; its exact form is decided by BaseConfig.
            super.setFixedName(cacheAttrMap.get(ATTR_NAME), configAttr.getOrDefault("version", "0.0"));
            // tenantId is stored even when absent, as null.
            super.setTenantId(super.getFixedName(cacheAttrMap.get(ATTR_NAME)), configAttr.get("tenantId"));
            super.setConfs(super.getFixedName(cacheAttrMap.get(ATTR_NAME)), cacheMap);
            ipuCache.put(super.getFixedName(cacheAttrMap.get(ATTR_NAME)), cacheMap);
        }
        return ipuCache;
    }


    public static String getTenantID(String cacheName) throws Exception {
        return getInstance().getTenantId(getInstance().getFixedName(cacheName));
    }

    public static String getFixedCacheName(String cacheName) throws Exception {
        return getInstance().getFixedName(cacheName);
    }

    public static Boolean needTranscation(String cacheName) {
        Boolean result = false;
        try {
            // Boolean.valueOf gives true only for "true" in any case, so values like "yes" or "1"
            // count as false; any exception is logged and also yields false.
            result = Boolean.valueOf(getCacheDefaultAttr(getInstance().getFixedName(cacheName), "needTranscation", "false"));
        } catch (Exception e) {
            log.error("Exception is {}",e);
        }
        return result;
    }

    public static Boolean needRedisson(String cacheName) {
        Boolean result = false;
        try {
            // Follows the same parsing and error handling as needTranscation, for the needRedisson
            // attribute.
            result = Boolean.valueOf(getCacheDefaultAttr(getInstance().getFixedName(cacheName), "needRedisson", "false"));
        } catch (Exception e) {
            log.error("Exception is {}",e);
        }
        return result;
    }

}
