/*
 * Boots a non-web Spring application with three beans whose initialization sleeps for different
 * times. It checks that with the analyst property on and a 200 ms limit, the printed bean
 * initialization report names each bean over the limit, slowest first, and omits the fast one.
 * Without the property, no beanInitMetrics bean exists and nothing is printed.
 */
package cn.rallara.web;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class AnalystConfigurationTests {

    /**
     * Sleeping in afterPropertiesSet makes the bean's measured initialization time at least the
     * given number of milliseconds.
     */
    static class SlowBean implements InitializingBean {
        private final long sleep;

        SlowBean(long sleep) {
            this.sleep = sleep;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            Thread.sleep(sleep);
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        /**
         * With the 200 ms limit, slowBean (300) and slowerBean (600) exceed it and quickBean (0)
         * stays under.
         */
        @Bean
        SlowBean slowBean() {
            return new SlowBean(300);
        }

        @Bean
        SlowBean slowerBean() {
            return new SlowBean(600);
        }

        @Bean
        SlowBean quickBean() {
            return new SlowBean(0);
        }
    }

    private ConfigurableApplicationContext run(String... args) {
        SpringApplication application = new SpringApplication(Application.class);
        // NONE starts no web server, so only bean initialization is exercised.
        application.setWebApplicationType(WebApplicationType.NONE);
        return application.run(args);
    }

    @Test
    void readyEventReportsSlowBeansSlowestFirst(CapturedOutput output) {
        try (ConfigurableApplicationContext ignored = run("--analyst.bean.initialization.enabled=true", "--analysis-out-of-time=200")) {
            String slow = SlowBean.class.getName();
            String report = output.getOut();
            // isPositive needs the line to be found and not at the very start of the captured
            // output, since index 0 would fail too.
            int slower = report.indexOf("Bean initialization:`slowerBean:" + slow + " cost:");
            assertThat(slower).isPositive();
            // slowBean appearing after slowerBean is what proves the report is ordered slowest
            // first.
            assertThat(report.indexOf("Bean initialization:`slowBean:" + slow + " cost:")).isGreaterThan(slower);
            // At least three digits means a cost of 100 ms or more, which the 600 ms sleep
            // guarantees.
            assertThat(report).containsPattern("slowerBean:\\S+ cost:\\d{3,}ms").doesNotContain("quickBean");
        }
    }

    @Test
    void withoutThePropertyNothingIsCollected(CapturedOutput output) {
        try (ConfigurableApplicationContext context = run()) {
            assertThat(context.containsBean("beanInitMetrics")).isFalse();
            assertThat(output.getOut()).doesNotContain("Bean initialization:");
        }
    }
}
