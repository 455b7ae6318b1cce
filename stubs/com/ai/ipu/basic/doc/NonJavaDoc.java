/* 替代品：ipu-basic 的 NonJavaDoc 标记注解（厂商包不可得）。 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NonJavaDoc {
}
