/*
 * Per-thread request context with two maps: string headers whose names must start with "x-", and
 * arbitrary object attachments. Both live in transmittable thread locals whose initial value is a
 * fresh ConcurrentHashMap and whose copier returns the same map. As a result, child threads and
 * tasks run through TTL-wrapped executors share the submitting thread's maps rather than copying
 * them. clearAll drops both maps for the current thread, and the next access starts a new empty
 * one.
 */
package cn.rallara.web.core;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 请求上下文
 */
public class RequestContext {
    static final Logger log = LoggerFactory.getLogger(RequestContext.class);

    public static String X_TRACE_ID = "x-trace-id";

    private static final ThreadLocal<Map<String, String>> contextThreadLocal =
            TransmittableThreadLocalFactory.newThreadLocal(ConcurrentHashMap::new, data -> data);

    private static final ThreadLocal<Map<String, Object>> attachments =
            TransmittableThreadLocalFactory.newThreadLocal(ConcurrentHashMap::new, data -> data);

    /**
     * Replaces the current thread's header map with the given one, so later setHeader calls write
     * into the caller's map.
     */
    public static void initialize(Map<String, String> map) {
        Objects.requireNonNull(map, "map can not be null");
        contextThreadLocal.set(map);
    }

    public static void setHeader(String key, String value) {
        // The default ConcurrentHashMap rejects null keys and values; these checks fail first,
        // with a named message.
        Objects.requireNonNull(key, "key can not be null");
        Objects.requireNonNull(value, "value can not be null");
        if (isSupportHeader(key)) {
            contextThreadLocal.get().put(key, value);
        } else {
            // Example: "X-Trace-Id" passes isSupportHeader, while "Authorization" ends up here.
            throw new IllegalArgumentException("header " + key + " is not support");
        }
    }

    public static void setAttachment(String key, Object value) {
        Objects.requireNonNull(key, "key can not be null");
        Objects.requireNonNull(value, "value can not be null");
        attachments.get().put(key, value);
    }

    public static <T> T getAttachment(String key) {
        // Unchecked cast: a wrong expected type only fails with ClassCastException where the
        // caller uses the result.
        return (T) attachments.get().get(key);
    }

    public static boolean removeValue(String key) {
        return contextThreadLocal.get().remove(key) != null;
    }

    public static boolean removeAttachment(String key) {
        return attachments.get().remove(key) != null;
    }

    public static String getValue(String key) {
        return contextThreadLocal.get().get(key);
    }

    public static Map<String, String> getValues() {
        // Read-only view of the live map, so later changes on this thread show through it.
        return Collections.unmodifiableMap(contextThreadLocal.get());
    }

    public static boolean hasValue(String key) {
        return contextThreadLocal.get().containsKey(key);
    }

    public static void clearAll() {
        contextThreadLocal.remove();
        attachments.remove();
    }

    public static boolean isSupportHeader(String name) {
        return name != null && name.toLowerCase().startsWith("x-");
    }

    public static boolean hasAttachment(String name) {
        return attachments.get().containsKey(name);
    }

    public static Map<String, Object> getAttachments() {
        return Collections.unmodifiableMap(attachments.get());
    }

    public static String getTraceId() {
        // Reads the logging MDC rather than the header map, so it does not depend on X_TRACE_ID
        // being set.
        return MDC.get("traceId");
    }

    public static <T> Optional<T> tryGetAttachment(String key) {
        return Optional.ofNullable(getAttachment(key));
    }
}
