/*
 * Checks the web starter's auto-configuration. A plain auto-configured application gets the web
 * beans, the Sleuth 3 tracer adapter, the shutdown customizer and one SmartLifecycle, but no
 * bean-initialization metrics. Setting rallara.web.enabled=false removes the web beans. Service
 * registration events run InitializingApplication hooks in @Order order, and a failing first hook
 * stops the rest and throws to the publisher. An AutowirableBean created with new gets its fields
 * injected from the running context.
 */
package cn.rallara.web;

import cn.rallara.web.config.WebAutoConfiguration;
import cn.rallara.web.core.AutowirableBean;
import cn.rallara.web.core.InitializingApplication;
import cn.rallara.web.core.tracer.Sleuth3TracerAdapter;
import cn.rallara.web.core.tracer.TracerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class WebAutoConfigurationTests {
    /**
     * Beans checked as present in the full application and absent when the starter is disabled.
     */
    private static final String[] WEB_BEANS = {"discoveryEventListener", "autoAutowirableBean", "threadLocalCopierFactory"};

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(WebAutoConfiguration.class));

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    @Test
    void applicationLoadsTheStarterFromSpringFactories() {
        // Only the user configuration with @EnableAutoConfiguration is given, so the starter must
        // be found through auto-configuration discovery rather than listed by hand.
        new ApplicationContextRunner().withUserConfiguration(Application.class).run(context -> {
            assertThat(context).hasNotFailed();
            for (String name : WEB_BEANS) {
                assertThat(context).hasBean(name);
            }
            assertThat(context.getBean(TracerAdapter.class)).isInstanceOf(Sleuth3TracerAdapter.class);
            // With no analyst property set, no beanInitMetrics bean is created.
            assertThat(context).hasBean("shutdownCustomizer").hasBean("smartLifecycle").hasSingleBean(SmartLifecycle.class)
                    .doesNotHaveBean("beanInitMetrics");
        });
    }

    @Test
    void disabledLeavesOutTheWebBeans() {
        runner.withPropertyValues("rallara.web.enabled=false").run(context -> {
            for (String name : WEB_BEANS) {
                assertThat(context).doesNotHaveBean(name);
            }
        });
    }

    /**
     * Each call is recorded with the subclass's simple name so the test can check the order; with
     * fail set, the pre hook throws after recording.
     */
    static class Hook implements InitializingApplication {
        final List<String> calls;
        final boolean fail;

        Hook(List<String> calls, boolean fail) {
            this.calls = calls;
            this.fail = fail;
        }

        @Override
        public void onPreRegistrationInitialize() {
            // Recording before throwing is what lets the failure test see "pre:First".
            calls.add("pre:" + getClass().getSimpleName());
            if (fail) {
                throw new IllegalStateException("pre failed");
            }
        }

        @Override
        public void onPostRegistrationInitialize() {
            calls.add("post:" + getClass().getSimpleName());
        }
    }

    /**
     * Order 1 and 2 decide the call order even though withHooks registers Second before First.
     */
    @Order(1)
    static class First extends Hook {
        First(List<String> calls, boolean fail) {
            super(calls, fail);
        }
    }

    @Order(2)
    static class Second extends Hook {
        Second(List<String> calls) {
            super(calls, false);
        }
    }

    private ApplicationContextRunner withHooks(List<String> calls, boolean firstFails) {
        return runner.withBean(Second.class, () -> new Second(calls))
                .withBean(First.class, () -> new First(calls, firstFails));
    }

    @Test
    void registrationEventsRunTheHooksInOrder() {
        List<String> calls = new ArrayList<>();
        withHooks(calls, false).run(context -> {
            // Both events carry a null registration, which the hooks never read.
            context.publishEvent(new InstancePreRegisteredEvent(this, null));
            context.publishEvent(new InstanceRegisteredEvent<>(this, null));
            // Every pre hook runs before any post hook, and within each event First precedes
            // Second.
            assertThat(calls).containsExactly("pre:First", "pre:Second", "post:First", "post:Second");
        });
    }

    @Test
    void firstHookFailureReachesThePublisherAndSkipsTheRest() {
        List<String> calls = new ArrayList<>();
        withHooks(calls, true).run(context -> {
            // The hook's exception reaches publishEvent unchanged, keeping its message.
            assertThatThrownBy(() -> context.publishEvent(new InstancePreRegisteredEvent(this, null)))
                    .hasMessage("pre failed");
            // Second never runs once First throws.
            assertThat(calls).containsExactly("pre:First");
        });
    }

    /**
     * Probe is never registered as a bean; it is only created with new below.
     */
    static class Probe extends AutowirableBean {
        @Autowired
        Environment environment;
    }

    @Test
    void newAutowirableBeanIsFilledFromTheContext() {
        // The field is filled during construction and must be the running context's own
        // Environment instance.
        runner.run(context -> assertThat(new Probe().environment).isSameAs(context.getEnvironment()));
    }
}
