/* Stand-in for the DJI Mobile SDK (dji.sdk.sdkmanager.AircraftDriver): only the members this app calls. */
package dji.sdk.sdkmanager;

import android.content.Context;
import dji.common.error.DJIError;
import dji.common.product.Model;
import dji.keysdk.DJIKey;
import dji.keysdk.callback.KeyListener;
import dji.sdk.camera.Camera;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.products.Aircraft;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The stood-in aircraft: holds its state and is what tests and the start example call to push values and events.
 * Nothing in the app calls it. The SDK classes read and write the state kept here; callbacks and listeners
 * registered through them are called on the thread that pushes.
 */
public final class AircraftDriver {
    private static final Map<DJIKey, Object> values = new ConcurrentHashMap<>();
    private static final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<Object>> callbacks = new ConcurrentHashMap<>();
    private static final Map<String, DJIError> actionErrors = new ConcurrentHashMap<>();
    private static final List<Object[]> actions = new CopyOnWriteArrayList<>();
    private static volatile boolean available = true;
    private static volatile Model model = Model.MATRICE_210_RTK_V2;
    private static volatile List<Camera> cameras = new ArrayList<>();
    private static volatile Aircraft aircraft = new Aircraft();
    private static volatile DJIError registrationError;

    private AircraftDriver() {
    }

    /**
     * Forgets everything: a new aircraft, available for connection, with no camera and no values.
     */
    public static synchronized void reset() {
        DJISDKManager.getInstance().destroy();
        values.clear();
        listeners.clear();
        callbacks.clear();
        actionErrors.clear();
        actions.clear();
        available = true;
        model = Model.MATRICE_210_RTK_V2;
        cameras = new ArrayList<>();
        aircraft = new Aircraft();
        registrationError = null;
    }

    public static Aircraft aircraft() {
        return aircraft;
    }

    public static Model model() {
        return model;
    }

    public static void setModel(Model newModel) {
        model = newModel;
    }

    public static List<Camera> cameras() {
        return cameras;
    }

    public static void setCameras(Camera... newCameras) {
        cameras = new ArrayList<>(Arrays.asList(newCameras));
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Whether startConnectionToProduct finds the aircraft.
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * Registers the SDK and connects the aircraft, as the start screen does on a device.
     */
    public static void registerAndConnect(Context context) {
        DJISDKManager.getInstance().registerApp(context, null);
        DJISDKManager.getInstance().startConnectionToProduct();
    }

    /**
     * The aircraft is lost: the product goes away and the SDK callback hears of it.
     */
    public static void disconnect() {
        DJISDKManager.getInstance().productLost();
    }

    public static Object getValue(DJIKey key) {
        return values.get(key);
    }

    /**
     * Sets a key's value and tells its listeners (old, new).
     */
    public static void setValue(DJIKey key, Object value) {
        Object old = value == null ? values.remove(key) : values.put(key, value);
        for (Object listener : listeners(key.toString())) {
            ((KeyListener) listener).onValueChange(old, value);
        }
    }

    public static List<Object> listeners(String name) {
        return listeners.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
    }

    public static void removeKeyListener(KeyListener listener) {
        for (List<Object> list : listeners.values()) list.remove(listener);
    }

    public static void setCallback(String name, Consumer<Object> callback) {
        if (callback == null) callbacks.remove(name); else callbacks.put(name, callback);
    }

    /**
     * Delivers a value to the callback set under [name], if any: "flightController.state", "battery.state", ...
     */
    public static boolean push(String name, Object value) {
        Consumer<Object> callback = callbacks.get(name);
        if (callback != null) callback.accept(value);
        return callback != null;
    }

    /**
     * Sends video bytes to the listeners of a feed: "primary", "secondary" or "transcoded".
     */
    public static void pushVideo(String feed, byte[] data) {
        for (Object listener : listeners("video." + feed)) {
            ((VideoFeeder.VideoDataListener) listener).onReceive(data, data.length);
        }
    }

    public static DJIError performAction(DJIKey key, Object... arguments) {
        actions.add(new Object[]{key, arguments});
        return actionErrors.get(key.toString());
    }

    /**
     * The actions performed so far, each as {key, arguments}.
     */
    public static List<Object[]> actions() {
        return actions;
    }

    public static void failAction(DJIKey key, DJIError error) {
        actionErrors.put(key.toString(), error);
    }

    /**
     * The next registration fails with this error, as on a device without a network; later ones succeed.
     */
    public static void failNextRegistration(DJIError error) {
        registrationError = error;
    }

    static DJIError takeRegistrationError() {
        DJIError error = registrationError;
        registrationError = null;
        return error;
    }
}
