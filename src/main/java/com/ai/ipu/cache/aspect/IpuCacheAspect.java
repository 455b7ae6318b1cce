/*
 * Runs around each method the pointcut selects, letting the call proceed unchanged and then
 * closing every cache connection opened through CacheFactory, whether the call returned or threw.
 * An error is logged with its stack trace and rethrown as is, so callers still see the original
 * exception.
 */
package com.ai.ipu.cache.aspect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class IpuCacheAspect {

    private static transient ILogger log = IpuLoggerFactory.createLogger(IpuCacheAspect.class);

    @Pointcut(value = "execution(* com..control*..*.*(..)))&&@args(org.springframework.web.bind.annotation.RequestMapping)")
    public void ipuCachePointcut() {
    }

    @Around("ipuCachePointcut()")
    public Object aroundMethod(ProceedingJoinPoint jp) throws Throwable {

        Object result = null;
        try {
            result = jp.proceed();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // The finally block runs after both a normal return and an exception, so connections
            // are released before the result or the error reaches the caller.
            log.debug("回收缓存连接");
            CacheFactory.closeAll();
        }
        return result;
    }

}
