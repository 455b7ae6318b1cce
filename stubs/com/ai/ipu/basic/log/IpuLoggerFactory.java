/* 替代品：ipu-basic 的 IpuLoggerFactory（厂商包不可得），日志交给 slf4j。 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

	private IpuLoggerFactory() {
	}

	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {
			@Override
			public void debug(String msg) {
				logger.debug(msg);
			}

			@Override
			public void warn(String msg) {
				logger.warn(msg);
			}

			@Override
			public void error(String msg) {
				logger.error(msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
