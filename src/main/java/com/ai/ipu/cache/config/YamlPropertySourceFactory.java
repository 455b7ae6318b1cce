/*
 * Turns a YAML resource into a Spring PropertySource, so a YAML file can be loaded wherever a
 * property source factory is expected.
 */
package com.ai.ipu.cache.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * 读取yml文件为PropertySource
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        // Checking existence first makes a missing file fail with FileNotFoundException carrying
        // the resource description, rather than leaving the YAML loader to handle an absent
        // resource.
        if (!resource.getResource().exists()) {
            throw new FileNotFoundException(resource.getResource().getDescription());
        }
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(resource.getResource());
        Properties properties = factory.getObject();
        // Without an explicit name, the source is named after the resource's file name.
        return new PropertiesPropertySource(name != null ? name : resource.getResource().getFilename(), properties);
    }
}
