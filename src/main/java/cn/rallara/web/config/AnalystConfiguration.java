/*
 * Times each Spring bean's initialization and logs the slow ones once the application is ready. It
 * is active only when analyst.bean.initialization.enabled is "true". BeanInitMetrics, as a
 * BeanPostProcessor, stores a start timestamp before each bean's init callbacks. After those
 * callbacks it records the elapsed milliseconds when they reach the threshold. On
 * ApplicationReadyEvent the listener logs the recorded metrics, slowest first, and then clears
 * both the timestamp cache and the metric list.
 */
package cn.rallara.web.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "analyst.bean.initialization", name = "enabled", havingValue = "true")
public class AnalystConfiguration {

    /**
     * Threshold in milliseconds: a bean is recorded only when its initialization takes at least
     * this long, and it is 5 when the property is unset.
     */
    @Value("${analysis-out-of-time:5}")
    private int analysisOutOfTime;

    @Bean
    public BeanInitMetrics beanInitMetrics() {
        return new BeanInitMetrics(analysisOutOfTime);
    }

    @Bean
    public ApplicationListener<ApplicationReadyEvent> webApplicationReadyEvent(BeanInitMetrics beanInitMetrics) {
        return new WebApplicationReadyEvent(beanInitMetrics);
    }

    class WebApplicationReadyEvent implements ApplicationListener<ApplicationReadyEvent> {
        private final Logger log = LoggerFactory.getLogger(WebApplicationReadyEvent.class);

        private BeanInitMetrics beanInitMetrics;

        public WebApplicationReadyEvent(BeanInitMetrics beanInitMetrics) {
            this.beanInitMetrics = beanInitMetrics;
        }

        @Override
        public void onApplicationEvent(ApplicationReadyEvent event) {
            try {
                beanInitMetrics.getMetrics().forEach(metric -> {
                    log.info("Bean initialization:`{}`", metric);
                });
            } catch (Exception e) {
                log.error("dump BeanInitMetrics ERROR", e);
            } finally {
                // Runs even when logging fails, so the timestamps and metrics are released after
                // this single dump.
                beanInitMetrics.destroy();
            }
        }
    }


    static class BeanInitMetrics implements BeanPostProcessor {
        private int analysisOutOfTime;
        private static Logger log = LoggerFactory.getLogger(BeanInitMetrics.class);
        /**
         * Static, so every BeanInitMetrics instance shares it; a start time older than five
         * minutes has expired by the time its bean finishes, and that bean is then not recorded.
         */
        private static final Cache<String, Long> cache = CacheBuilder.newBuilder()
                .maximumSize(65535)
                .expireAfterWrite(Duration.ofMinutes(5))
                .build();
        private final List<BeanMetric> metrics = new ArrayList<>();

        public BeanInitMetrics(int analysisOutOfTime) {
            this.analysisOutOfTime = analysisOutOfTime;
        }

        public static class BeanMetric {
            public final String name;
            public final Integer value;
            public final Date createDate;

            public BeanMetric(String name, Integer value) {
                this.name = name;
                this.value = value;
                this.createDate = new Date();
            }

            @Override
            public String toString() {
                return name + " cost:" + value + "ms";
            }
        }

        private String generateName(String beanName, Object bean) {
            // Bean name plus runtime class, so the before and after calls for one bean meet on the
            // same key; a bean foo of class a.b.Foo gives foo:a.b.Foo, and a bean replaced by an
            // object of another class during initialization gets a different key and no metric.
            return beanName + ":" + bean.getClass().getName();
        }

        @Override
        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            cache.put(generateName(beanName, bean), System.currentTimeMillis());
            return bean;
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            try {
                final String key = generateName(beanName, bean);
                final Long start = cache.getIfPresent(key);
                if (null != start) {
                    long cost = System.currentTimeMillis() - start;
                    // For example, start 1000 and now 1007 gives cost 7, which is recorded with
                    // the default threshold of 5; a cost of 3 is skipped.
                    if (cost >= analysisOutOfTime) {
                        // toIntExact throws ArithmeticException above Integer.MAX_VALUE ms; the
                        // catch below logs it and the bean is still returned.
                        metrics.add(new BeanMetric(key, Math.toIntExact(cost)));
                    }
                }
            } catch (Exception e) {
                log.error("calculate bean initialization cost error", e);
            }
            return bean;
        }

        public List<BeanMetric> getMetrics() {
            // Sorts the backing list itself in place, descending by cost, so the order persists
            // between calls.
            metrics.sort((o1, o2) -> o2.value - o1.value);
            // Entries with cost 0 or less, possible only with a threshold of 0 or below, are
            // dropped, and the caller gets a read-only copy of the rest.
            return Collections.unmodifiableList(metrics.stream().filter(m -> m.value > 0).collect(Collectors.toList()));
        }

        public void destroy() {
            cache.invalidateAll();
            metrics.clear();
        }
    }
}
