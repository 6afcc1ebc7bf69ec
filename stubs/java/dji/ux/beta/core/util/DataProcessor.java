/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.util.DataProcessor): only the members this app calls. */
package dji.ux.beta.core.util;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.BehaviorProcessor;

/**
 * Holds the latest value of a stream, starting from a default.
 */
public final class DataProcessor<T> {
    private final BehaviorProcessor<T> processor;

    private DataProcessor(T defaultValue) {
        processor = BehaviorProcessor.createDefault(defaultValue);
    }

    public static <T> DataProcessor<T> create(T defaultValue) {
        return new DataProcessor<>(defaultValue);
    }

    @SuppressWarnings("unchecked")
    public void onNext(Object value) {
        processor.onNext((T) value);
    }

    public T getValue() {
        return processor.getValue();
    }

    public Flowable<T> toFlowable() {
        return processor.onBackpressureLatest();
    }
}
