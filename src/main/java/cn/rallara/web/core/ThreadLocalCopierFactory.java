/*
 * Singleton that registers existing plain ThreadLocal fields of other classes with
 * TransmittableThreadLocal's transmitter, so their values follow tasks into TTL-wrapped executors.
 * Fields are found through reflection by class name and field name. init registers Logback's MDC
 * storage and the tracing span holder, trying Spring Cloud Sleuth first and Brave as a fallback,
 * and only logs when a class or field is absent.
 */
package cn.rallara.web.core;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Field;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 本地线程变量copy工厂
 */
public class ThreadLocalCopierFactory {
    private static final Logger log = LoggerFactory.getLogger(ThreadLocalCopierFactory.class);

    private static final ThreadLocalCopierFactory INSTANCE = new ThreadLocalCopierFactory();

    public static ThreadLocalCopierFactory getInstance() {
        return INSTANCE;
    }

    public void registerThreadLocal(String className, String fieldName, Object bean) throws Exception {
        log.info("registerThreadLocal: className={}, fieldName={}, bean={}", className, fieldName, bean);
        final ThreadLocal<?> threadLocal = lookupThreadLocal(className, fieldName, bean);
        registerThreadLocal(threadLocal);
    }

    public void registerThreadLocal(String className, String fieldName) throws Exception {
        registerThreadLocal(className, fieldName, null);
    }

    public void registerThreadLocal(Class<?> type, String fieldName) throws Exception {
        registerThreadLocal(type.getName(), fieldName, null);
    }

    public boolean registerThreadLocal(ThreadLocal<?> threadLocal) {
        Objects.requireNonNull(threadLocal, "threadLocal must not be null");
        // Shadow copier: the receiving side gets the parent's value reference rather than a copy.
        return TransmittableThreadLocal.Transmitter.registerThreadLocalWithShadowCopier(threadLocal);
    }

    private ThreadLocal<?> lookupThreadLocal(String className, String fieldName, Object bean) throws Exception {
        Objects.requireNonNull(className, "className must not be null");
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        // Throws ClassNotFoundException when the library holding the field is not on the
        // classpath, which init catches.
        final Class<?> holderType = Class.forName(className);
        final Field threadLocalField = holderType.getDeclaredField(fieldName);
        threadLocalField.setAccessible(true);
        // bean is the owning instance for an instance field; null works only for a static field,
        // as both tracing lookups assume.
        final ThreadLocal<?> threadLocal = (ThreadLocal<?>) threadLocalField.get(bean);
        return Objects.requireNonNull(threadLocal, "threadLocal must not be null");
    }

    public void init() {
        try {
            // The field is read from the MDC adapter currently installed, so this succeeds only
            // when that adapter is Logback's.
            registerThreadLocal(
                    "ch.qos.logback.classic.util.LogbackMDCAdapter",
                    "copyOnThreadLocal",
                    MDC.getMDCAdapter()
            );
        } catch (Throwable t) {
            log.error("LogbackMDCAdapter copyOnThreadLocal not found, skip register:`{}`", t.getMessage());
        }
        try {
            registerThreadLocal("org.springframework.cloud.sleuth.trace.SpanContextHolder", "CURRENT_SPAN");
        } catch (Throwable t) {
            try {
                // Reached only when the Sleuth holder cannot be found or read.
                registerThreadLocal(
                        "brave.propagation.ThreadLocalCurrentTraceContext", "DEFAULT"
                );
            } catch (Throwable t1) {
                log.error("`SpanContextHolder CURRENT_SPAN` and " +
                                "`ThreadLocalCurrentTraceContext DEFAULT` not found, skip register:`{}`",
                        t.getMessage());
            }
        }
    }
}
