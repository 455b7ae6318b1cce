/*
 * Binds the same cache settings from classpath application.yml through YamlPropertySourceFactory.
 * A missing file is tolerated, leaving the placeholder defaults in effect.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true, encoding = "UTF-8", value = "classpath:application.yml")
@NonJavaDoc
public class IpuCacheYml extends IpuCacheBase {
}
