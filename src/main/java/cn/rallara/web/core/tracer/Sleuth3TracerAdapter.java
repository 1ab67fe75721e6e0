/*
 * Runs tasks in new Brave spans, exposes the current trace ID, and puts a given trace ID into the
 * current thread's scope. The class is gated on the Spring Cloud Sleuth CurrentTraceContext class
 * name. getB3 produces the string that setCurrentTraceId parses on another thread, and
 * clearCurrentContext finishes and removes whatever span is current there. The only state is the
 * tracer's per-thread current context.
 */
package cn.rallara.web.core.tracer;

import brave.Span;
import brave.Tracer;
import brave.propagation.TraceContext;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

/**
 * Tracer实现Sleuth版本3
 */
@ConditionalOnClass(name = "org.springframework.cloud.sleuth.CurrentTraceContext")
public class Sleuth3TracerAdapter implements TracerAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(Sleuth3TracerAdapter.class);
    
    private final Tracer tracer;

    public Sleuth3TracerAdapter(Tracer tracer) {
        this.tracer = tracer;
    }


    @Override
    public <T> T withNewScope(String name, String kind, Supplier<T> task) {
        // An unknown kind string makes Span.Kind.valueOf throw before start(), so no unfinished
        // span exists.
        Span span = tracer.nextSpan().name(name).kind(Span.Kind.valueOf(kind)).start();
        // Closing the scope restores the caller's span, and the finally block still finishes this
        // span when the task throws.
        try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
            return task.get();
        } finally {
            span.finish();
        }
    }

    @Override
    public Optional<String> getB3() {
        Span currentSpan = tracer.currentSpan();
        if(null!=currentSpan){
            // The value is 16 or 32 hex characters of the trace ID only, which parseB3SingleFormat
            // accepts as a single part.
            return Optional.of(currentSpan.context().traceIdString());
        }
        return Optional.empty();
    }

    @Override
    public void setCurrentTraceId(String traceId) {
        try {
            // 解析单值B3格式（格式：traceId-spanId-samplingFlag-parentSpanId）
             long[] ids = parseB3SingleFormat(traceId);

            // 创建TraceContext
            TraceContext context = TraceContext.newBuilder()
                    .traceIdHigh(ids[2])
                    .traceId(ids[0])
                    .spanId(ids[1])
                    .build();

            // 通过tracer创建Span并放入当前作用域
            Span span = tracer.toSpan(context);
            // Because the scope is discarded, the span remains current until clearCurrentContext
            // runs on this same thread.
            tracer.withSpanInScope(span);

        } catch (Exception e) {
            // Parse failures, such as a null string or bad hex digits, are only logged and leave
            // no new span in scope.
            log.error("Failed to set trace ID: {}", traceId, e);
        }
    }
    private long[] parseB3SingleFormat(String b3) {
        // 格式：traceId-spanId-samplingFlag-parentSpanId
        String[] parts = b3.split("-");
        // Hex is read as unsigned, so "ffffffffffffffff" becomes -1 rather than overflowing.
        // A 128-bit trace ID of 32 hex characters carries its high 64 bits before the last 16
        // characters.
        int lowStart = Math.max(0, parts[0].length() - 16);
        // A 32-character ID splits at index 16 into high and low halves, while 16 or fewer
        // characters give a high value of 0.
        long traceIdHigh = lowStart > 0 ? Long.parseUnsignedLong(parts[0].substring(0, lowStart), 16) : 0L;
        long traceId = Long.parseUnsignedLong(parts[0].substring(lowStart), 16);
        // Only the first two parts are read; the sampling flag and parent span ID are ignored, and
        // a lone trace ID is reused as the span ID.
        long spanId = parts.length > 1 ? Long.parseUnsignedLong(parts[1], 16) : traceId;
        return new long[]{traceId, spanId, traceIdHigh};
    }

    @Override
    public void clearCurrentContext() {
        try {
            // 关闭当前Span
            Span currentSpan = tracer.currentSpan();
            if (currentSpan != null) {
                // The span is finished before the context is cleared, so the span found here is
                // still the one this thread made current.
                currentSpan.finish();
            }

            // 清除当前上下文
            tracer.withSpanInScope(null);

        } catch (Exception e) {
            log.error("Failed to clear trace context", e);
        }
    }
}
