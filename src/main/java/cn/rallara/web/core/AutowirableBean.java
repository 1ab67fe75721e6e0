/*
 * Holds one process-wide ApplicationContext in a static reference. The constructor that takes a
 * context stores it, and each later no-arg construction, typically through a subclass's super(),
 * injects that context's beans into the new object. Without an earlier stored context, the no-arg
 * constructor fails.
 */
package cn.rallara.web.core;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.ApplicationContext;

public class AutowirableBean {
    private static final AtomicReference<ApplicationContext> contextRef = new AtomicReference<>();

    public AutowirableBean() {
        ApplicationContext context = contextRef.get();
        Objects.requireNonNull(context, "context can not be null");
        context.getAutowireCapableBeanFactory().autowireBean(this);
    }

    public AutowirableBean(ApplicationContext context) {
        Objects.requireNonNull(context, "context can not be null");
        contextRef.set(context);
    }
}
