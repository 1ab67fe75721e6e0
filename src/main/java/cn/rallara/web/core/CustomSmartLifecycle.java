/*
 * Spring lifecycle hook that delays shutdown of the embedded Tomcat. On stop it sleeps for the
 * configured wait time, then asks TomcatShutdownCustomizer to pause the connector and drain its
 * executor for at most one second. Under a JUnit run, flagged by ApplicationManager, both the
 * delay and the drain are skipped.
 */
package cn.rallara.web.core;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;

public class CustomSmartLifecycle implements SmartLifecycle {

    /**
     * 获取服务下线等待时间，单位毫秒，默认1000毫秒
     */
    @Value("${rallara.application.shutdown.wait-time:1000}")
    private Integer waitTime;
    private final TomcatShutdownCustomizer customizer;
    private volatile boolean running;
    private static Logger log = LoggerFactory.getLogger(CustomSmartLifecycle.class);

    public CustomSmartLifecycle(TomcatShutdownCustomizer customizer) {
        this.customizer = Objects.requireNonNull(customizer);
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
        //判断是否为junit test
        if (ApplicationManager.isJunitTestRuntime()) {
            //junit test runtime
            log.debug("junit test runtime, skip shutdown");
        } else {
            //等待一段时间后关闭tomcat连接器
            try {
                log.debug("shutdown wait time:{}", waitTime);
                // With the default of 1000 ms plus the one-second drain, stop blocks for roughly
                // two seconds before returning.
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the connector shutdown below still runs.
                Thread.currentThread().interrupt();
            }
            customizer.shutdown(1);
            log.debug("shutdown wait done");
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
