/*
 * Makes every Spring test context set the system property named by
 * ApplicationManager.JUNIT_TEST_RUNTIME to "true" while the context is being prepared. The factory
 * returns a new customizer for each test class, and that customizer does nothing else.
 */
package cn.rallara.web.config;

import cn.rallara.web.core.ApplicationManager;

import java.util.List;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.test.context.ContextConfigurationAttributes;
import org.springframework.test.context.ContextCustomizer;
import org.springframework.test.context.ContextCustomizerFactory;
import org.springframework.test.context.MergedContextConfiguration;

@Order(100)
public class ContextCustomizerFactoryImpl implements ContextCustomizerFactory {
    @Override
    public ContextCustomizer createContextCustomizer(Class<?> testClass, List<ContextConfigurationAttributes> configAttributes) {
        return new ContextCustomizerImpl();
    }

    class ContextCustomizerImpl implements ContextCustomizer {

        @Override
        public void customizeContext(ConfigurableApplicationContext context, MergedContextConfiguration mergedConfig) {
            // This is a JVM-wide property, and nothing here resets it afterwards.
            System.setProperty(ApplicationManager.JUNIT_TEST_RUNTIME, "true");
        }
    }


}
