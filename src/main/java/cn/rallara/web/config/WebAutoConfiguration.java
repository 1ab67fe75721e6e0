/*
 * Registers the shared web-layer beans: a DiscoveryEventListener, an AutowirableBean built from
 * the ApplicationContext, and the ThreadLocalCopierFactory. Each bean method is independent, and
 * none calls another.
 */
package cn.rallara.web.config;

import cn.rallara.web.core.AutowirableBean;
import cn.rallara.web.core.DiscoveryEventListener;
import cn.rallara.web.core.ThreadLocalCopierFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Enabled by default; only an explicit rallara.web.enabled value other than "true" turns it off.
 */
@Configuration
@ConditionalOnProperty(prefix = "rallara.web", name = "enabled", havingValue = "true", matchIfMissing = true)
public class WebAutoConfiguration {
    final static Logger log = LoggerFactory.getLogger(WebAutoConfiguration.class);

    @Autowired
    private Environment env;

    @Bean
    public DiscoveryEventListener discoveryEventListener() {
        return new DiscoveryEventListener();
    }


    /**
     * Registered under the name autoAutowirableBean, not the method name, so lookups by name must
     * use that string; it receives the running ApplicationContext.
     */
    @Bean("autoAutowirableBean")
    public AutowirableBean autowirableBean(ApplicationContext context) {
        return new AutowirableBean(context);
    }

    /**
     * Spring calls init() on the returned instance after creation.
     */
    @Bean(name = "threadLocalCopierFactory", initMethod = "init")
    public ThreadLocalCopierFactory threadLocalCopierFactory() {
        // The bean is the object returned by getInstance() rather than one created here, and
        // init() is invoked on that object.
        return ThreadLocalCopierFactory.getInstance();
    }
}
