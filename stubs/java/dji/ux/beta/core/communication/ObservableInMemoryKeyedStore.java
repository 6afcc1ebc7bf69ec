/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.ObservableInMemoryKeyedStore): only the members this app calls. */
package dji.ux.beta.core.communication;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.PublishProcessor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values by UX key. A value of the key's declared type, or of a subclass of it, is stored and told to every
 * observer of the key; observers get the writes made after they subscribed.
 */
public class ObservableInMemoryKeyedStore {
    private static final ObservableInMemoryKeyedStore INSTANCE = new ObservableInMemoryKeyedStore();

    private final Map<UXKey, ModelValue> values = new ConcurrentHashMap<>();
    private final Map<UXKey, FlowableProcessor<BroadcastValues>> processors = new ConcurrentHashMap<>();

    public static ObservableInMemoryKeyedStore getInstance() {
        return INSTANCE;
    }

    private FlowableProcessor<BroadcastValues> processor(UXKey key) {
        return processors.computeIfAbsent(key, k -> PublishProcessor.<BroadcastValues>create().toSerialized());
    }

    public Flowable<BroadcastValues> addObserver(UXKey key) {
        return processor(key).onBackpressureBuffer();
    }

    public Object getValue(UXKey key) {
        ModelValue value = values.get(key);
        return value == null ? null : value.getData();
    }

    public Completable setValue(UXKey key, Object value) {
        return Completable.fromAction(() -> {
            if (value != null && !key.getValueType().isInstance(value)) {
                throw new IllegalArgumentException("Value of type " + value.getClass().getName()
                        + " does not fit key " + key + " of type " + key.getValueType().getName());
            }
            ModelValue current = new ModelValue(value);
            ModelValue previous = values.put(key, current);
            processor(key).onNext(new BroadcastValues(previous, current));
        });
    }
}
