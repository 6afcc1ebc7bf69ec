/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.DJISDKModel): only the members this app calls. */
package dji.ux.beta.core.base;

import dji.common.error.DJIError;
import dji.keysdk.DJIKey;
import dji.keysdk.callback.KeyListener;
import dji.sdk.sdkmanager.AircraftDriver;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

/**
 * The UX side's view of the DJI SDK: key values as streams, and key actions.
 */
public class DJISDKModel {
    private static final DJISDKModel INSTANCE = new DJISDKModel();

    public static DJISDKModel getInstance() {
        return INSTANCE;
    }

    /**
     * The key's current value, if any, then each new non-null value, until disposed.
     */
    public Flowable<Object> addListener(DJIKey key, Object owner) {
        return Flowable.create(emitter -> {
            KeyListener listener = (oldValue, newValue) -> {
                if (newValue != null) emitter.onNext(newValue);
            };
            AircraftDriver.listeners(key.toString()).add(listener);
            emitter.setCancellable(() -> AircraftDriver.removeKeyListener(listener));
            Object current = AircraftDriver.getValue(key);
            if (current != null) emitter.onNext(current);
        }, BackpressureStrategy.LATEST);
    }

    public Completable performAction(DJIKey key, Object... arguments) {
        return Completable.defer(() -> {
            DJIError error = AircraftDriver.performAction(key, arguments);
            return error == null ? Completable.complete() : Completable.error(new Exception(error.getDescription()));
        });
    }
}
