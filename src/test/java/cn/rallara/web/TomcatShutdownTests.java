/*
 * Starts an embedded Tomcat on a free port with the shutdown auto-configuration and a 300 ms wait
 * time, then stops the smartLifecycle bean directly. Outside JUnit mode the stop should take at
 * least 300 ms and shut down the connector's executor. With the JUnit runtime marker set, both the
 * wait and the shutdown are skipped. The marker system property is saved and restored around each
 * test.
 */
package cn.rallara.web;

import cn.rallara.web.config.TomcatShutdownAutoConfiguration;
import cn.rallara.web.core.ApplicationManager;

import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.SmartLifecycle;

import static org.assertj.core.api.Assertions.assertThat;

class TomcatShutdownTests {
    /**
     * Port 0 picks any free port; the 300 ms wait matches the threshold in assertStop.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner(AnnotationConfigServletWebServerApplicationContext::new)
            .withConfiguration(AutoConfigurations.of(ServletWebServerFactoryAutoConfiguration.class, TomcatShutdownAutoConfiguration.class))
            .withPropertyValues("server.port=0", "rallara.application.shutdown.wait-time=300");

    /**
     * Captured when the instance is created, before assertStop overwrites the marker.
     */
    private final String junitRuntime = System.getProperty(ApplicationManager.JUNIT_TEST_RUNTIME);

    @AfterEach
    void restore() {
        if (junitRuntime == null) {
            // System.setProperty throws on a null value, so an absent value must be restored by
            // clearing.
            System.clearProperty(ApplicationManager.JUNIT_TEST_RUNTIME);
        } else {
            System.setProperty(ApplicationManager.JUNIT_TEST_RUNTIME, junitRuntime);
        }
    }

    private void assertStop(boolean junitTestRuntime, boolean drained) {
        System.setProperty(ApplicationManager.JUNIT_TEST_RUNTIME, String.valueOf(junitTestRuntime));
        runner.run(context -> {
            // getSourceApplicationContext unwraps the runner's assertable context to reach the
            // running Tomcat web server.
            TomcatWebServer server = (TomcatWebServer) ((ServletWebServerApplicationContext) context.getSourceApplicationContext()).getWebServer();
            ExecutorService executor = (ExecutorService) server.getTomcat().getConnector().getProtocolHandler().getExecutor();
            long begin = System.currentTimeMillis();
            // Stopping the bean directly lets the test time the stop itself instead of the whole
            // context close.
            context.getBean("smartLifecycle", SmartLifecycle.class).stop();
            // The elapsed time is at least 300 ms only when the wait ran, so drained=false expects
            // a quicker return.
            assertThat(System.currentTimeMillis() - begin >= 300).isEqualTo(drained);
            assertThat(executor.isShutdown()).isEqualTo(drained);
        });
    }

    @Test
    void stopWaitsThenDrainsTheConnector() {
        assertStop(false, true);
    }

    @Test
    void stopIsSkippedUnderJunit() {
        assertStop(true, false);
    }
}
