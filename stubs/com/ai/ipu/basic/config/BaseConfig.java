/* 替代品：ipu-basic 的 BaseConfig（厂商包不可得），保存配置项、带版本的名称、租户和数据来源。 */
package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

public class BaseConfig {

	private final Map<String, Object> confs = new HashMap<String, Object>();
	private final Map<String, String> fixedNames = new HashMap<String, String>();
	private final Map<String, String> tenantIds = new HashMap<String, String>();
	private final Map<String, String> dataSources = new HashMap<String, String>();

	public void setConfs(String name, Object value) {
		confs.put(name, value);
	}

	public Object getConfs(String name) {
		return confs.get(name);
	}

	public Map<String, Object> getConfs() {
		return confs;
	}

	/**
	 * 名称加上版本号，作为配置的存放名
	 */
	public void setFixedName(String name, String version) {
		fixedNames.put(name, name + "_" + version);
	}

	/**
	 * 未设版本或已是存放名时，原样返回
	 */
	public String getFixedName(String name) {
		String fixedName = fixedNames.get(name);
		return fixedName == null ? name : fixedName;
	}

	public void setTenantId(String name, String tenantId) {
		tenantIds.put(name, tenantId);
	}

	public String getTenantId(String name) {
		return tenantIds.get(name);
	}

	public void setDataSource(String file, String source) {
		dataSources.put(file, source);
	}
}
