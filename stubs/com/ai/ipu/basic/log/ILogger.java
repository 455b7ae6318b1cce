/* 替代品：ipu-basic 的 ILogger 接口（厂商包不可得），只含本库调用的方法。 */
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
