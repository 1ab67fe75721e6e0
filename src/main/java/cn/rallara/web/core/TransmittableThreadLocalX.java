/*
 * TransmittableThreadLocal whose initial value comes from a supplier and whose inheritance and
 * submission-time copies go through optional TtlCopier objects; when a copier is null it falls
 * back to the parent class. After each task run in a TTL-wrapped executor, it also removes the
 * value from the worker thread.
 */
package cn.rallara.web.core;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.alibaba.ttl.TtlCopier;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TransmittableThreadLocalX<T> extends TransmittableThreadLocal<T> {
    static final Logger log = LoggerFactory.getLogger(TransmittableThreadLocalX.class);

    private final Supplier<? extends T> supplier;

    private final TtlCopier<T> copierForChildValue;

    private final TtlCopier<T> copierForCopy;

    TransmittableThreadLocalX(
            Supplier<? extends T> supplier,
            TtlCopier<T> copierForChildValue,
            TtlCopier<T> copierForCopy) {
        // Only the supplier is mandatory; either copier may be null.
        if (supplier == null) {
            throw new NullPointerException("supplier is null");
        }

        this.supplier = supplier;
        this.copierForChildValue = copierForChildValue;
        this.copierForCopy = copierForCopy;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }

    @Override
    protected T childValue(T parentValue) {
        if (copierForChildValue != null) {
            return copierForChildValue.copy(parentValue);
        }

        return super.childValue(parentValue);
    }

    @Override
    public T copy(T parentValue) {
        if (copierForCopy != null) {
            return copierForCopy.copy(parentValue);
        }

        // default behaviour in upstream TransmittableThreadLocal
        return super.copy(parentValue);
    }

    @Override
    protected void afterExecute() {
        // Read first so the debug log can show the value being discarded; if none was set, this
        // get creates one through the supplier.
        T before = get();
        //异步操作完毕后自动remove，以防后续再次调用时得到前置异步操作中的数据
        super.afterExecute();
        this.remove();
        if (log.isDebugEnabled()) {
            log.debug("ThreadLocalData RemoveThread:`{}`,before:`{}`", Thread.currentThread().getName(), before);
        }
    }
}
