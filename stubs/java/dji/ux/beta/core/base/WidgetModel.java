/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.WidgetModel): only the members this app calls. */
package dji.ux.beta.core.base;

import dji.keysdk.DJIKey;
import dji.keysdk.ProductKey;
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore;
import dji.ux.beta.core.communication.UXKey;
import dji.ux.beta.core.util.DataProcessor;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Binds DJI keys and UX keys to data processors; every bound update calls updateStates().
 */
public abstract class WidgetModel {
    protected final DJISDKModel djiSdkModel;
    protected final ObservableInMemoryKeyedStore keyedStore;
    protected final DataProcessor<Boolean> productConnectionProcessor = DataProcessor.create(false);
    private CompositeDisposable bindings;

    public WidgetModel(DJISDKModel djiSdkModel, ObservableInMemoryKeyedStore keyedStore) {
        this.djiSdkModel = djiSdkModel;
        this.keyedStore = keyedStore;
    }

    public void setup() {
        if (bindings != null) throw new IllegalStateException("WidgetModel is already setup. Call cleanup first.");
        bindings = new CompositeDisposable();
        bindings.add(djiSdkModel.addListener(ProductKey.create(ProductKey.CONNECTION), this).subscribe(value -> {
            productConnectionProcessor.onNext(value);
            onProductConnectionChanged((Boolean) value);
            updateStates();
        }));
        inSetup();
        updateStates();
    }

    public void cleanup() {
        if (bindings != null) bindings.dispose();
        bindings = null;
        inCleanup();
    }

    public Flowable<Boolean> getProductConnection() {
        return productConnectionProcessor.toFlowable();
    }

    protected void bindDataProcessor(DJIKey key, DataProcessor<?> processor) {
        bindings.add(djiSdkModel.addListener(key, this).subscribe(value -> {
            processor.onNext(value);
            updateStates();
        }));
    }

    protected void bindDataProcessor(UXKey key, DataProcessor<?> processor) {
        bindings.add(keyedStore.addObserver(key)
                .filter(values -> values.getCurrentValue() != null && values.getCurrentValue().getData() != null)
                .subscribe(values -> {
                    processor.onNext(values.getCurrentValue().getData());
                    updateStates();
                }));
    }

    protected abstract void inSetup();

    protected abstract void inCleanup();

    protected void updateStates() {
    }

    protected void onProductConnectionChanged(boolean isConnected) {
    }
}
