/* 替代品：ipu-basic 的 IpuUtility（厂商包不可得），只含 error。 */
package com.ai.ipu.basic.util;

public class IpuUtility {

	private IpuUtility() {
	}

	public static void error(String message) {
		throw new IpuException(message);
	}

	public static void error(String message, Throwable t) {
		throw new IpuException(message, t);
	}
}
