/*
 * Runs every InitializingApplication bean at two points of service-discovery registration: the
 * pre-registration hook on InstancePreRegisteredEvent and the post-registration hook on
 * InstanceRegisteredEvent. For each event the beans are looked up afresh from the application
 * context and called one by one in order, and each call is timed and logged. A failing hook is
 * logged and rethrown, so the beans after it are not called and the exception reaches the event
 * publisher.
 */
package cn.rallara.web.core;

import java.util.List;
import java.util.Map;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 服务注册初始化事件监听
 *
 */
public class DiscoveryEventListener {
    static Logger log = LoggerFactory.getLogger(DiscoveryEventListener.class);
    @Autowired
    private ApplicationContext context;

    private List<InitializingApplication> getApps() {
        Map<String, InitializingApplication> map = context.getBeansOfType(InitializingApplication.class);
        log.info("initialize " + map.size());
        List<InitializingApplication> list = Lists.newArrayList(map.values());
        AnnotationAwareOrderComparator.sort(list);
        return list;
    }

    @EventListener
    public void bindPreRegisterEvent(InstancePreRegisteredEvent event) {
        for (InitializingApplication app : getApps()) {
            long begin = System.currentTimeMillis();
            String name = app.getClass().getName();
            try {
                app.onPreRegistrationInitialize();
            } catch (Exception e) {
                log.error("onPreRegistrationInitialize " + name, e);
                // Only unchecked exceptions can reach here, since the hook methods declare none,
                // so the rethrow needs no wrapping.
                throw e;
            } finally {
                // Runs on success and on failure, so the cost is logged for the failing bean too.
                log.info("onPreRegistrationInitialize {} cost:{}", name,
                        System.currentTimeMillis() - begin);
            }
        }
    }

    @EventListener
    public void bindRegisterEvent(InstanceRegisteredEvent event) {
        for (InitializingApplication app : getApps()) {
            long begin = System.currentTimeMillis();
            String name = app.getClass().getName();
            try {
                app.onPostRegistrationInitialize();
            } catch (Exception e) {
                log.error("onPostRegistrationInitialize " + name, e);
                throw e;
            } finally {
                log.info("onPostRegistrationInitialize {} cost:{}", name,
                        System.currentTimeMillis() - begin);
            }
        }
    }
}
