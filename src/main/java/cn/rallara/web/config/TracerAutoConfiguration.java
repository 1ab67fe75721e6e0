/*
 * Carries a trace id across HTTP requests when Brave's Tracer is on the classpath. A TracerAdapter
 * is chosen for the Sleuth version present, and two servlet filters on every URL use it.
 * TraceContextFilter runs first and pushes an incoming X_TRACE_ID header value into the tracing
 * context. TraceResponseFilter then writes the current B3 trace id back as the same response
 * header. Both filters call clearCurrentContext in finally blocks once the rest of the chain
 * returns.
 */
package cn.rallara.web.config;

import brave.Span;
import brave.Tracer;

import cn.rallara.web.core.RequestContext;
import cn.rallara.web.core.tracer.Sleuth2TracerAdapter;
import cn.rallara.web.core.tracer.Sleuth3TracerAdapter;
import cn.rallara.web.core.tracer.TracerAdapter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
@ConditionalOnClass(Tracer.class)
public class TracerAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(TracerAutoConfiguration.class);

    /**
     * Used when Sleuth 3's CurrentTraceContext class is present; the adapter it defines makes the
     * Sleuth 2 fallback below back off.
     */
    @Configuration
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnClass(name = "org.springframework.cloud.sleuth.CurrentTraceContext")
    static class Sleuth3Configuration {
        @Bean
        public TracerAdapter tracerAdapter(Tracer tracer) {
            return new Sleuth3TracerAdapter(tracer);
        }

    }

    @Configuration
    static class Sleuth2Configuration {
        /**
         * Fallback: this adapter is created only when no TracerAdapter bean is defined yet.
         */
        @Bean
        @ConditionalOnMissingBean
        public TracerAdapter tracerAdapter(Tracer tracer) {
            return new Sleuth2TracerAdapter(tracer);
        }
    }


    @Bean
    public FilterRegistrationBean<TraceContextFilter> traceContextFilter(TracerAdapter tracerAdapter) {
        FilterRegistrationBean<TraceContextFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new TraceContextFilter(tracerAdapter));
        registration.addUrlPatterns("/*");
        // Lowest possible order value, so this filter runs before the other registered filters.
        // That includes traceResponseFilter at MIN_VALUE + 10, so the incoming id is in place
        // before the response filter reads it.
        registration.setOrder(Integer.MIN_VALUE);
        registration.setName("traceContextFilter");
        return registration;
    }

    @Bean
    public FilterRegistrationBean<TraceResponseFilter> traceResponseFilter(TracerAdapter tracerAdapter) {
        FilterRegistrationBean<TraceResponseFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new TraceResponseFilter(tracerAdapter));
        registration.addUrlPatterns("/*");
        // 设置较高优先级，但低于 TraceContextFilter
        registration.setOrder(Integer.MIN_VALUE + 10);
        registration.setName("traceResponseFilter");
        return registration;
    }


    /**
     * TraceContextFilter 类,负责处理跟踪ID的过滤
     */
    public static class TraceContextFilter implements Filter {
        private final TracerAdapter tracerAdapter;


        public TraceContextFilter(TracerAdapter tracerAdapter) {
            this.tracerAdapter = tracerAdapter;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response,
                             FilterChain chain) throws IOException, ServletException {
            // Assumes an HTTP request; any other ServletRequest would fail this cast.
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // 从请求头获取跟踪ID
            String incomingTraceId = httpRequest.getHeader(RequestContext.X_TRACE_ID);
            // A missing or whitespace-only header skips the override, leaving the adapter's
            // current trace in place.
            try {
                // 如果请求头中带有跟踪ID
                if (StringUtils.isNotBlank(incomingTraceId)) {
                    log.debug("Setting incoming trace ID to context: {}", incomingTraceId);
                    // 设置跟踪ID到上下文
                    tracerAdapter.setCurrentTraceId(incomingTraceId);
                }
                // 继续过滤器链的执行
                chain.doFilter(request, response);
            } catch (Exception e) {
                // Logged here and rethrown unchanged so the container still sees the failure;
                // finally clears the context either way.
                log.error("Error processing request: {}", e.getMessage(), e);
                throw e;
            } finally {
                // 清理跟踪上下文
                tracerAdapter.clearCurrentContext();
            }
        }
    }

    /**
     * TraceResponseFilter 类,用于将跟踪ID添加到响应头
     */
    public static class TraceResponseFilter extends OncePerRequestFilter {
        /**
         * Shadows the outer class's logger inside this filter.
         */
        private static final Logger log = LoggerFactory.getLogger(TraceResponseFilter.class);
        private final TracerAdapter tracerAdapter;

        public TraceResponseFilter(TracerAdapter tracerAdapter) {
            this.tracerAdapter = tracerAdapter;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request,
                                        HttpServletResponse response,
                                        FilterChain chain) throws ServletException, IOException {
            try {
                // 从当前上下文中获取trace id
                String traceId = tracerAdapter.getB3().orElse(null);

                // With no current trace id, the response gets no header.
                if (traceId != null) {
                    log.debug("TraceResponseFilter - Setting response header {} = {}",
                            RequestContext.X_TRACE_ID, traceId);
                    // 添加响应头
                    response.addHeader(RequestContext.X_TRACE_ID, traceId);
                }
                // The header is added before the chain runs, since headers set after the response
                // is committed are ignored.
                chain.doFilter(request, response);
            } finally {
                // This filter runs inside TraceContextFilter, so the context is cleared here and
                // again by the outer filter on the way out.
                tracerAdapter.clearCurrentContext();
            }
        }
    }

    /**
     * Runs a callback in a new server-kind scope named http-request and logs the B3 trace id seen
     * there; any exception is rethrown wrapped in RuntimeException.
     */
    private void test(TracerAdapter tracerAdapter) {
        tracerAdapter.withNewScope("http-request", Span.Kind.SERVER.name(), () -> {
            try {
                tracerAdapter.getB3().ifPresent(traceId -> log.info("TraceResponseFilter - Setting response header {} = {}",
                        RequestContext.X_TRACE_ID, traceId));
                return null;
            } catch (Exception e) {
                log.error("TraceResponseFilter - Error in filter chain", e);
                throw new RuntimeException(e);
            }
        });
    }
}
