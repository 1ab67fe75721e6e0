/*
 * Runs a Spring Boot application with MockMvc, a /trace endpoint and a span handler that records
 * every finished span. It checks that an incoming X_TRACE_ID of 64 or 128 bits is used for the
 * request and echoed in the response. Without the header, the tracer's own id is answered, and a
 * malformed id is logged while the request still succeeds. It also covers
 * TracerAdapter.withNewScope. A separate context with Sleuth classes hidden shows the Brave-only
 * adapter is chosen and handles a 128-bit id.
 */
package cn.rallara.web;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.handler.MutableSpan;
import brave.handler.SpanHandler;
import brave.propagation.TraceContext;

import cn.rallara.web.config.TracerAutoConfiguration;
import cn.rallara.web.core.RequestContext;
import cn.rallara.web.core.TransmittableThreadLocalFactory;
import cn.rallara.web.core.tracer.Sleuth2TracerAdapter;
import cn.rallara.web.core.tracer.TracerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * A sampling probability of 1 samples every span, so the handler sees each one that ends.
 */
@SpringBootTest(classes = TracerAutoConfigurationTests.Application.class, properties = "spring.sleuth.sampler.probability=1")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class TracerAutoConfigurationTests {
    /**
     * Shared by every test and never cleared, so assertions look for a matching span with
     * anySatisfy instead of an exact list; the copy-on-write list tolerates spans ending on other
     * threads.
     */
    static final List<MutableSpan> FINISHED = new CopyOnWriteArrayList<>();

    @Configuration
    @EnableAutoConfiguration
    @RestController
    static class Application {
        /**
         * The wrapped executor lets the pooled task read the trace id of the request thread.
         */
        private final ExecutorService pool = TransmittableThreadLocalFactory.getTtlExecutorService(Executors.newSingleThreadExecutor());

        @GetMapping("/trace")
        String trace() throws Exception {
            // The body is the trace id the worker sees, so comparing it with the response header
            // shows the id crossed threads.
            return pool.submit(RequestContext::getTraceId).get();
        }

        @Bean
        SpanHandler finishedSpans() {
            return new SpanHandler() {
                @Override
                public boolean end(TraceContext context, MutableSpan span, Cause cause) {
                    return FINISHED.add(span);
                }
            };
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    TracerAdapter tracerAdapter;

    @Autowired
    Tracer tracer;

    @Test
    void incomingTraceIdIsUsedAndAnswered() throws Exception {
        // A 16-hex-digit id is a 64-bit trace id and must come back unchanged in both the header
        // and the body.
        mvc.perform(get("/trace").header(RequestContext.X_TRACE_ID, "463ac35c9f6413ad"))
                .andExpect(header().string(RequestContext.X_TRACE_ID, "463ac35c9f6413ad"))
                .andExpect(content().string("463ac35c9f6413ad"));
    }

    @Test
    void incoming128BitTraceIdIsUsedAndAnswered() throws Exception {
        // A 32-hex-digit 128-bit id must be kept in full, not cut to its lower 64 bits.
        mvc.perform(get("/trace").header(RequestContext.X_TRACE_ID, "4bf92f3577b34da6a3ce929d0e0e4736"))
                .andExpect(header().string(RequestContext.X_TRACE_ID, "4bf92f3577b34da6a3ce929d0e0e4736"))
                .andExpect(content().string("4bf92f3577b34da6a3ce929d0e0e4736"));
    }

    @Test
    void withoutHeaderTheTracersIdIsAnswered() throws Exception {
        MvcResult result = mvc.perform(get("/trace")).andExpect(status().isOk()).andReturn();
        // Without a header, the answered id is 16 lowercase hex digits and equals the body, so the
        // generated id reaches both the response and the worker.
        assertThat(result.getResponse().getHeader(RequestContext.X_TRACE_ID))
                .matches("[0-9a-f]{16}").isEqualTo(result.getResponse().getContentAsString());
    }

    @Test
    void malformedHeaderIsLoggedAndTheRequestAnswers(CapturedOutput output) throws Exception {
        // "not-hex" cannot be parsed as a trace id; the request still gets 200 and the failure
        // appears in the log.
        mvc.perform(get("/trace").header(RequestContext.X_TRACE_ID, "not-hex")).andExpect(status().isOk());
        assertThat(output.getOut()).contains("Failed to set trace ID: not-hex");
    }

    @Test
    void withNewScopeRunsTheTaskInANewSpanOfTheKind() {
        // The supplier runs inside the new span, so the span it returns is the one withNewScope
        // opened under the name "job" and kind "CLIENT".
        Span current = tracerAdapter.withNewScope("job", "CLIENT", tracer::currentSpan);
        assertThat(current).isNotNull();
        // Finding the span in FINISHED shows withNewScope ended it before returning.
        assertThat(FINISHED).anySatisfy(span -> {
            assertThat(span.id()).isEqualTo(current.context().spanIdString());
            assertThat(span.name()).isEqualTo("job");
            assertThat(span.kind()).isEqualTo(Span.Kind.CLIENT);
        });
    }

    @Test
    void withoutSleuthTheBraveAdapterIsTheFallback() {
        // FilteredClassLoader hides the Sleuth packages, so the configuration must fall back to
        // the adapter over the plain Brave tracer supplied as a bean.
        new ApplicationContextRunner().withClassLoader(new FilteredClassLoader("org.springframework.cloud.sleuth"))
                .withConfiguration(AutoConfigurations.of(TracerAutoConfiguration.class))
                .withBean(Tracer.class, () -> Tracing.newBuilder().build().tracer())
                .run(context -> {
                    TracerAdapter adapter = context.getBean(TracerAdapter.class);
                    assertThat(adapter).isInstanceOf(Sleuth2TracerAdapter.class);
                    adapter.setCurrentTraceId("4bf92f3577b34da6a3ce929d0e0e4736");
                    // getB3 returns an Optional that here holds the full 128-bit id just set.
                    assertThat(adapter.getB3()).hasValue("4bf92f3577b34da6a3ce929d0e0e4736");
                    // Clears the context set above so the test thread carries no trace into later
                    // tests.
                    adapter.clearCurrentContext();
                });
    }
}
