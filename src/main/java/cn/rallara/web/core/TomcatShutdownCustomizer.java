/*
 * Captures the embedded Tomcat connector when Spring Boot customizes it and later shuts it down.
 * New requests are paused first; then the connector's worker executor is shut down and given a
 * bounded time to finish running requests before it is forced. shutdown does nothing until
 * customize has run, and only the first call does any work.
 */
package cn.rallara.web.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.catalina.connector.Connector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;

public class TomcatShutdownCustomizer implements TomcatConnectorCustomizer {

    private static Logger log = LoggerFactory.getLogger(TomcatShutdownCustomizer.class);

    private volatile Connector connector;

    private final AtomicBoolean stopStatus = new AtomicBoolean(false);

    /**
     * 停止
     *
     * @param timeout 等待正在执行的请求结束的最大等待时长，单位秒
     */
    public void shutdown(int timeout) {
        if (connector != null) {
            // The flag is set before the attempt, so a failed shutdown is not retried by later
            // calls.
            if (stopStatus.compareAndSet(false, true)) {
                log.debug("Tomcat showdown start");
                try {
                    //将连接器置为暂停连接 pause():暂停此连接器上的处理，包括接受新请求
                    connector.pause();
                    //获取线程执行器
                    Executor executor = connector.getProtocolHandler().getExecutor();
                    // If the protocol handler's executor is not an ExecutorService, this cast
                    // throws, and the Throwable handler below logs it.
                    ExecutorService executorService = (ExecutorService) executor;
                    if (executorService != null) {
                        // Example: CustomSmartLifecycle passes 1, so running requests get one
                        // second before shutdownNow tries to stop them.
                        executorService.shutdown(); // 禁止向线程池提交新任务
                        // Wait up to timeout seconds for existing tasks to terminate
                        if (!executorService.awaitTermination(timeout, TimeUnit.SECONDS)) {
                            log.debug("当前应用等待超过最大时长{}秒，将强制关闭", timeout);
                            executorService.shutdownNow(); // 取消当前排队和执行任务
                        }
                        log.debug("Tomcat showdown status:{}", executorService.isShutdown());
                    } else {
                        log.debug("tomcat executor is null");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    log.error("Tomcat showdown error", e);
                } finally {
                    log.debug("Tomcat showdown end");
                }
            }
        } else {
            log.debug("Tomcat connector is null");
        }
    }

    @Override
    public void customize(Connector connector) {
        this.connector = connector;
        log.debug("customize connector");
    }
}
