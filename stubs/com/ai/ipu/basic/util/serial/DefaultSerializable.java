/* 替代品：ipu-basic 的 DefaultSerializable（厂商包不可得），用 Java 序列化。 */
package com.ai.ipu.basic.util.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DefaultSerializable implements ISerializable {

	@Override
	public byte[] encode(Object obj) throws Exception {
		if (obj == null) {
			throw new NullPointerException();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		return bytes.toByteArray();
	}

	@Override
	public Object decode(byte[] bytes) throws Exception {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}
}
