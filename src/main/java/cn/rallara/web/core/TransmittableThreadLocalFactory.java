/*
 * Static helpers that build TransmittableThreadLocalX instances with one copier used both for
 * new-thread inheritance and for capture at task submission. They also wrap executors so that
 * submitted tasks carry the current transmittable values.
 */
package cn.rallara.web.core;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.alibaba.ttl.TtlCopier;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class TransmittableThreadLocalFactory {

    /**
     * Each thread's first get returns the supplier's value, for example a new map per thread.
     */
    public static <S> TransmittableThreadLocal<S> newThreadLocal(
            Supplier<? extends S> supplier,
            TtlCopier<S> copierForChildValueAndCopy) {
        if (supplier == null) {
            throw new NullPointerException("supplier is null");
        }
        if (copierForChildValueAndCopy == null) {
            throw new NullPointerException("ttl copier is null");
        }
        return new TransmittableThreadLocalX<>(supplier, copierForChildValueAndCopy, copierForChildValueAndCopy);
    }

    public static <S> TransmittableThreadLocal<S> newThreadLocal(
            TtlCopier<S> copierForChildValueAndCopy) {
        if (copierForChildValueAndCopy == null) {
            throw new NullPointerException("ttl copier is null");
        }
        // With no supplier, a thread that has not set a value reads null.
        return new TransmittableThreadLocalX<>(() -> null, copierForChildValueAndCopy, copierForChildValueAndCopy);
    }

    public static Executor getTtlExecutor(Executor executor) {
        // Values are captured when a task is submitted and restored around its run in the pool
        // thread.
        return TtlExecutors.getTtlExecutor(executor);
    }

    public static ExecutorService getTtlExecutorService(ExecutorService executorService) {
        return TtlExecutors.getTtlExecutorService(executorService);
    }
}
