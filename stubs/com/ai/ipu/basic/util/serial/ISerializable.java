/* 替代品：ipu-basic 的 ISerializable 接口（厂商包不可得）。 */
package com.ai.ipu.basic.util.serial;

public interface ISerializable {

	byte[] encode(Object obj) throws Exception;

	Object decode(byte[] bytes) throws Exception;
}
