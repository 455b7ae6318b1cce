/*
 * Classifies the running operating system from a system property and picks the matching line
 * separator; getCRLF builds on getOs.
 */
package com.ai.ipu.cache.util;

public class CommonUtil {

	public static String getOs() {
		String os = "";
		// Upper-casing both sides makes the contains checks case-insensitive; the first match
		// wins, tested in order Windows, Linux, Mac.
		String osType = System.getProperty(IpuCacheConstant.OS.OS_TYPE).toUpperCase();
		if (osType.contains(IpuCacheConstant.OS.WINDOWS.toUpperCase())) {
			os = IpuCacheConstant.OS.WINDOWS;
		} else if (osType.contains(IpuCacheConstant.OS.LINUX.toUpperCase())) {
			os = IpuCacheConstant.OS.LINUX;
		} else if (osType.contains(IpuCacheConstant.OS.MAC.toUpperCase())) {
			os = IpuCacheConstant.OS.MAC;
		} else {
			os = IpuCacheConstant.OS.OTHER;
		}
		return os;
	}

	/**
	 * 根据os获取回车换行符
	 * 
	 * @return
	 */
	public static String getCRLF() {
		// Starting from the Linux separator means both Linux and OTHER keep it.
		String crlf = IpuCacheConstant.CRLF.LINUX;
		String os = getOs();
		if (IpuCacheConstant.OS.WINDOWS.equalsIgnoreCase(os)) {
			crlf = IpuCacheConstant.CRLF.WINDOWS;
		} else if (IpuCacheConstant.OS.MAC.equalsIgnoreCase(os)) {
			crlf = IpuCacheConstant.CRLF.MAC;
		}
		return crlf;
	}
}
