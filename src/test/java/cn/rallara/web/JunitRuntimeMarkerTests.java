/*
 * Clears the JUnit runtime system property before any test runs and expects
 * ApplicationManager.isJunitTestRuntime to report true anyway inside a Spring test context.
 */
package cn.rallara.web;

import cn.rallara.web.core.ApplicationManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.assertj.core.api.Assertions.assertThat;

@SpringJUnitConfig(JunitRuntimeMarkerTests.Config.class)
class JunitRuntimeMarkerTests {

    @Configuration
    static class Config {
    }

    @BeforeAll
    static void unmark() {
        // Without this, an earlier test leaving the property set would make the assertion pass on
        // its own.
        System.clearProperty(ApplicationManager.JUNIT_TEST_RUNTIME);
    }

    @Test
    void springTestContextMarksJunitRuntime() {
        assertThat(ApplicationManager.isJunitTestRuntime()).isTrue();
    }
}
