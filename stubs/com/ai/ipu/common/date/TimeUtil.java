/* 替代品：ipu-common 的 TimeUtil（厂商包不可得），只含 getSysDate。 */
package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	private TimeUtil() {
	}

	public static String getSysDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
