/*
 * Reports whether the JVM system property junit.test.runtime is set to true; an absent property
 * counts as false.
 */
package cn.rallara.web.core;

public class ApplicationManager {
    /**
     * junit test runtime
     */
    public static final String JUNIT_TEST_RUNTIME = "junit.test.runtime";

    public static boolean isJunitTestRuntime() {
        return Boolean.parseBoolean(System.getProperty(JUNIT_TEST_RUNTIME, "false"));
    }


}
