/*
 * Checks that tasks submitted through the wrapped executor see the submitting thread's MDC entry,
 * Brave span, a thread-local registered with ThreadLocalCopierFactory, and RequestContext headers
 * and attachments. It also checks that the worker holds none of them afterwards, that
 * RequestContext rejects some header names and clears everything at once, and that factory-made
 * thread-locals use their supplier and copier.
 */
package cn.rallara.web;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import cn.rallara.web.config.WebAutoConfiguration;
import cn.rallara.web.core.RequestContext;
import cn.rallara.web.core.ThreadLocalCopierFactory;
import cn.rallara.web.core.TransmittableThreadLocalFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ThreadLocalTransmissionTests {
    /**
     * Registered by this class and the field name "OWN" in the first test.
     */
    static final ThreadLocal<String> OWN = new ThreadLocal<>();

    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * ttlPool wraps pool, so tests can also submit to the bare pool to see what the worker thread
     * itself still holds.
     */
    private final ExecutorService ttlPool = TransmittableThreadLocalFactory.getTtlExecutorService(pool);

    @AfterEach
    void tearDown() {
        pool.shutdownNow();
        // Thread-locals set on the test thread are cleared so no value leaks into the next test.
        RequestContext.clearAll();
        MDC.clear();
    }

    @Test
    void mdcTraceContextAndRegisteredThreadLocalReachPoolTasks() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(WebAutoConfiguration.class)).run(context -> {
            // Registration by class and field name is what makes OWN travel with ttlPool tasks
            // alongside MDC and the span.
            context.getBean(ThreadLocalCopierFactory.class).registerThreadLocal(ThreadLocalTransmissionTests.class, "OWN");
            try (Tracing tracing = Tracing.newBuilder().build()) {
                Tracer tracer = tracing.tracer();
                Span span = tracer.nextSpan().start();
                try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
                    MDC.put("traceId", "abc");
                    OWN.set("own");
                    List<Object> seen = ttlPool.submit(() -> Arrays.<Object>asList(
                            MDC.get("traceId"), tracer.currentSpan().context(), OWN.get())).get();
                    assertThat(seen).containsExactly("abc", span.context(), "own");
                } finally {
                    // Removed in finally so OWN is cleared even if an assertion fails.
                    OWN.remove();
                }
            }
        });
    }

    @Test
    void requestContextReachesPoolTasksAndLeavesTheWorker() throws Exception {
        RequestContext.clearAll();
        // Running an empty task first creates the single worker thread before any value is set, so
        // values can only arrive through the wrapper and not through copying at thread creation.
        pool.submit(() -> { }).get();
        RequestContext.setHeader("X-Tenant", "t1");
        RequestContext.setAttachment("user", 42);
        List<Object> seen = ttlPool.submit(() -> Arrays.<Object>asList(
                RequestContext.getValue("X-Tenant"), RequestContext.getAttachment("user"))).get();
        assertThat(seen).containsExactly("t1", 42);
        // Going through the bare pool shows the worker kept no values or attachments once the
        // wrapped task ended.
        assertThat(pool.submit(() -> RequestContext.getValues().isEmpty() && RequestContext.getAttachments().isEmpty()).get())
                .isTrue();
    }

    @Test
    void requestContextRules() {
        // "tenant" is rejected while "x-a" below is accepted.
        assertThatThrownBy(() -> RequestContext.setHeader("tenant", "t1")).isInstanceOf(IllegalArgumentException.class);
        RequestContext.setHeader("x-a", "1");
        RequestContext.setAttachment("b", "2");
        RequestContext.clearAll();
        assertThat(RequestContext.hasValue("x-a")).isFalse();
        assertThat(RequestContext.hasAttachment("b")).isFalse();
    }

    @Test
    void newThreadLocalUsesSupplierAndCopier() throws Exception {
        // The supplier gives the initial value; the copier maps the parent's value for a child, so
        // "parent" becomes "parent+copy".
        ThreadLocal<String> local = TransmittableThreadLocalFactory.newThreadLocal(() -> "first", v -> v + "+copy");
        assertThat(local.get()).isEqualTo("first");
        local.set("parent");
        FutureTask<String> child = new FutureTask<>(local::get);
        // A newly started thread receives the copier's result at creation, and the wrapped pool
        // hands the same result to its worker.
        new Thread(child).start();
        assertThat(child.get()).isEqualTo("parent+copy");
        assertThat(ttlPool.submit(local::get).get()).isEqualTo("parent+copy");
    }

    @Test
    void newThreadLocalRejectsNulls() {
        // Either a null supplier or a null copier is refused with NullPointerException.
        assertThatThrownBy(() -> TransmittableThreadLocalFactory.newThreadLocal(null, v -> v))
                .isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> TransmittableThreadLocalFactory.newThreadLocal(String::new, null))
                .isInstanceOf(NullPointerException.class);
    }
}
