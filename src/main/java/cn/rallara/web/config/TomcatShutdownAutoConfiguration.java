/*
 * When the Servlet API and Tomcat are on the classpath, registers a TomcatShutdownCustomizer and a
 * SmartLifecycle built around it. With proxyBeanMethods off, the two are linked by Spring
 * injecting the customizer bean into smartLifecycle's parameter rather than by a direct call to
 * shutdownCustomizer().
 */
package cn.rallara.web.config;

import cn.rallara.web.core.CustomSmartLifecycle;
import cn.rallara.web.core.TomcatShutdownCustomizer;

import javax.servlet.Servlet;

import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass({Servlet.class, Tomcat.class})
public class TomcatShutdownAutoConfiguration  {
    private static Logger log = LoggerFactory.getLogger(TomcatShutdownAutoConfiguration.class);


    @Bean
    public TomcatShutdownCustomizer shutdownCustomizer(){
        TomcatShutdownCustomizer tomcatShutdownCustomizer = new TomcatShutdownCustomizer();
        log.debug("register tomcatShutdownCustomizer success");
        return tomcatShutdownCustomizer;
    }

    @Bean
    public SmartLifecycle smartLifecycle(TomcatShutdownCustomizer customizer) {
        // Receives the same customizer instance the container registered above.
        return new CustomSmartLifecycle(customizer);
    }


}
