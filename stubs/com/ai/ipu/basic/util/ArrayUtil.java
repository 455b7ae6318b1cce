/* 替代品：ipu-basic 的 ArrayUtil（厂商包不可得），只含 isEmpty。 */
package com.ai.ipu.basic.util;

public class ArrayUtil {

	private ArrayUtil() {
	}

	public static boolean isEmpty(byte[] array) {
		return array == null || array.length == 0;
	}
}
