/*
 * Binds the inherited cache settings from application.properties on the classpath, read as UTF-8.
 * If that file is absent, startup continues and placeholder defaults apply.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@PropertySource(value = "classpath:application.properties", ignoreResourceNotFound = true, encoding = "UTF-8")
@Configuration
@NonJavaDoc
public class IpuCacheProperty extends IpuCacheBase {
}
