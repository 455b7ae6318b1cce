/* 替代品：ipu-basic 的 StringUtil（厂商包不可得），只含 isEmpty。 */
package com.ai.ipu.basic.string;

public class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
