/* 替代品：ipu-basic 的 IpuException（厂商包不可得）。 */
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}

	public IpuException(String message, Throwable cause) {
		super(message, cause);
	}
}
