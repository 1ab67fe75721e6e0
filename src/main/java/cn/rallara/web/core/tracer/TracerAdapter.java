package cn.rallara.web.core.tracer;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * 跟踪器适配器
 */
public interface TracerAdapter {
    /**
     * 在新Scope中执行任务
     *
     * @param operationName 操作名称
     * @param kind          Span类型
     * @param task          执行任务
     * @param <T>           等待任务执行完毕，捕获任务返回值
     * @return 任务返回值
     */
    <T> T withNewScope(String operationName, String kind, Supplier<T> task);


    /**
     * 获取TraceId
     *
     * @return Optional<String>
     */
    Optional<String> getB3();


    /**
     * 设置全链路ID，用于跨线程传递TraceId
     *
     * @param b3TraceId 线程传递的TraceId
     */
    void setCurrentTraceId(String b3TraceId);

    /**
     * 清除上下文
     */
    void clearCurrentContext();
}
