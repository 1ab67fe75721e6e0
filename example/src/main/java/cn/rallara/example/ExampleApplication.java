/*
 * Exposes a REST endpoint that copies the request's supported headers into RequestContext and
 * reads them back on a pooled worker thread. It also registers a bean with hooks that log before
 * and after service registration. The endpoint reads the context on the pool, not on the request
 * thread, to show that the wrapped executor carries RequestContext values and the trace id across
 * threads. The request thread's context is cleared once the answer is back.
 */
package cn.rallara.example;

import cn.rallara.web.core.InitializingApplication;
import cn.rallara.web.core.RequestContext;
import cn.rallara.web.core.TransmittableThreadLocalFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * Wrapping the two-thread pool is what lets a submitted task see the RequestContext values set
     * on the request thread.
     */
    private final ExecutorService pool = TransmittableThreadLocalFactory.getTtlExecutorService(Executors.newFixedThreadPool(2));

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public InitializingApplication registrationHooks() {
        return new InitializingApplication() {
            @Override
            public void onPreRegistrationInitialize() {
                log.info("before registration");
            }

            @Override
            public void onPostRegistrationInitialize() {
                log.info("after registration");
            }
        };
    }

    @GetMapping("/context")
    public Map<String, Object> context(@RequestHeader HttpHeaders headers) throws Exception {
        // toSingleValueMap keeps only the first value of a repeated header, so each supported name
        // is set once.
        headers.toSingleValueMap().forEach((name, value) -> {
            if (RequestContext.isSupportHeader(name)) {
                RequestContext.setHeader(name, value);
            }
        });
        try {
            // The values map is copied into a new HashMap so the returned snapshot stays fixed
            // after the context is cleared; get() blocks the request until the worker finishes.
            return pool.submit(() -> {
                Map<String, Object> seen = new HashMap<>();
                seen.put("values", new HashMap<>(RequestContext.getValues()));
                seen.put("traceId", RequestContext.getTraceId());
                return seen;
            }).get();
        } finally {
            // This runs in finally so the servlet thread keeps no headers for its next request,
            // even when the task or get() throws.
            RequestContext.clearAll();
        }
    }
}
