/*
 * Relays remote-controller hardware input from the DJI key SDK to clients reached through a
 * Bluetooth and a TCP server socket task. The constructor builds the shared queue and map, creates
 * both tasks, registers one KeyManager listener per stick, dial, switch and button, then starts
 * each task on its own thread. While either task reports clientConnected, listeners turn each
 * value change into InputEvent records on inputEvents. The flight-mode switch is also kept as a
 * latest value in latestInputs. One instance at a time is managed under INSTANCE_LOCK through
 * getInstance and shutdown, and shutdown closes both tasks and waits briefly for their threads.
 */
package com.lordera.app;

import lordera.std.logging.LoggerFactory;
import lordera.std.messaging.AbstractServerSocketTask;
import lordera.std.messaging.BluetoothServerSocketTask;
import lordera.std.messaging.TcpServerSocketTask;

import android.content.Context;

import androidx.annotation.Nullable;

import dji.common.Stick;
import dji.common.remotecontroller.HardwareState;
import dji.keysdk.KeyManager;
import dji.keysdk.RemoteControllerKey;
import dji.keysdk.callback.KeyListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import mu.KLogger;

public class ControllerInputRelayer {
    public final KLogger logger = LoggerFactory.getLogger("al.ControllerInputRelayer");
    /**
     * Both getInstance and shutdown synchronize on this lock, so creating and tearing down the
     * instance cannot interleave.
     */
    public static final Object INSTANCE_LOCK = new Object();
    /**
     * Set by getInstance and reset to null by shutdown, so the next getInstance builds a fresh
     * relayer with new tasks and threads.
     */
    public static ControllerInputRelayer instance;

    /**
     * Shared with both socket tasks, which run on their own threads while listener callbacks
     * append to it, hence a concurrent blocking queue.
     */
    public LinkedBlockingQueue<AbstractServerSocketTask.InputEvent> inputEvents;
    public LinkedBlockingQueue<AbstractServerSocketTask.QueuedMessage> messageQueue;
    /**
     * Latest value per field, shared with both tasks. Only the FlightModeSwitch entry is written
     * here: it is seeded at construction and overwritten on every non-null change, whether or not
     * a client is connected.
     */
    public ConcurrentHashMap<AbstractServerSocketTask.InputFieldId, AbstractServerSocketTask.InputEvent> latestInputs;

    public BluetoothServerSocketTask bluetoothTask;
    public Thread bluetoothThread;
    public TcpServerSocketTask tcpTask;
    public Thread tcpThread;


    /**
     * Each construction registers a full new set of KeyManager listeners and starts two threads,
     * which is why callers go through getInstance rather than this constructor.
     */
    public ControllerInputRelayer(Context applicationContext) {
        this.inputEvents = new LinkedBlockingQueue<>();
        this.messageQueue = new LinkedBlockingQueue<>();
        this.latestInputs = new ConcurrentHashMap<>();

        // The tasks exist before any listener that reads their clientConnected
        bluetoothTask = new BluetoothServerSocketTask(inputEvents, latestInputs, applicationContext);
        tcpTask = new TcpServerSocketTask(inputEvents, latestInputs, applicationContext);

        KeyManager keyManager = KeyManager.getInstance();

        // One stick change yields two events, vertical then horizontal. Each is stamped by its own
        // System.currentTimeMillis call, so the two timestamps can differ slightly.
        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.LEFT_STICK_VALUE),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        Stick stick = (Stick) newValue;
                        // When neither task has a client, the change is dropped rather than
                        // buffered. A client that connects later therefore sees only later
                        // changes, plus whatever latestInputs already holds.
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.LeftVertical,
                                    stick.getVerticalPosition())
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.LeftHorizontal,
                                    stick.getHorizontalPosition())
                            );
                        }
                    }
                }
        );

        // Same pattern as the left stick, using the RightVertical and RightHorizontal field ids.
        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.RIGHT_STICK_VALUE),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        Stick stick = (Stick) newValue;
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.RightVertical,
                                    stick.getVerticalPosition())
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.RightHorizontal,
                                    stick.getHorizontalPosition())
                            );
                        }
                    }
                }
        );

        // The left dial value arrives as a plain Integer and is forwarded unchanged. The right
        // dial below arrives wrapped in HardwareState.RightDial and is unwrapped with getValue.
        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.LEFT_DIAL),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.LeftDial,
                                    (Integer) newValue)
                            );
                        }
                    }
                }
        );

        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.RIGHT_DIAL),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.RightDial,
                                    ((HardwareState.RightDial) newValue).getValue())
                            );
                        }
                    }
                }
        );


        // Reads the switch position once, synchronously, so latestInputs can hold a value before
        // the switch is ever moved. If the read returns null, the entry stays absent until the
        // first non-null listener callback.
        HardwareState.FlightModeSwitch initialFlightModeSwitch = (HardwareState.FlightModeSwitch) keyManager
                .getValue(RemoteControllerKey.create(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION));
        if (initialFlightModeSwitch != null) {
            latestInputs.put(
                    AbstractServerSocketTask.InputFieldId.FlightModeSwitch,
                    new AbstractServerSocketTask.InputEvent(
                            System.currentTimeMillis(),
                            AbstractServerSocketTask.ControllerType.M2,
                            AbstractServerSocketTask.InputFieldId.FlightModeSwitch,
                            initialFlightModeSwitch.value()
                    )
            );
        }

        // Unlike every other control, this listener updates latestInputs on each non-null change
        // regardless of connection, so a client joining later can still learn the current
        // position.
        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        if (newValue != null) {
                            latestInputs.put(
                                    AbstractServerSocketTask.InputFieldId.FlightModeSwitch,
                                    new AbstractServerSocketTask.InputEvent(
                                            System.currentTimeMillis(),
                                            AbstractServerSocketTask.ControllerType.M2,
                                            AbstractServerSocketTask.InputFieldId.FlightModeSwitch,
                                            ((HardwareState.FlightModeSwitch) newValue).value()
                                    )
                            );

                        }
                        // Also queued as a change event when a client is connected; a null value
                        // has no position to queue.
                        if (newValue != null && (bluetoothTask.clientConnected || tcpTask.clientConnected)) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FlightModeSwitch,
                                    ((HardwareState.FlightModeSwitch) newValue).value())
                            );
                        }
                    }
                }
        );

        // Each button gets its own listener, mapping the SDK key name to the matching ButtonDown
        // field id.
        addButtonListener(RemoteControllerKey.GO_HOME_BUTTON, AbstractServerSocketTask.InputFieldId.GoHomeButtonDown);
        addButtonListener(RemoteControllerKey.RECORD_BUTTON, AbstractServerSocketTask.InputFieldId.RecordButtonDown);
        addButtonListener(RemoteControllerKey.SHUTTER_BUTTON, AbstractServerSocketTask.InputFieldId.ShutterButtonDown);
        addButtonListener(RemoteControllerKey.PAUSE_BUTTON, AbstractServerSocketTask.InputFieldId.PauseButtonDown);
        addButtonListener(RemoteControllerKey.CUSTOM_BUTTON_1, AbstractServerSocketTask.InputFieldId.CustomButton1Down);
        addButtonListener(RemoteControllerKey.CUSTOM_BUTTON_2, AbstractServerSocketTask.InputFieldId.CustomButton2Down);

        // The 5D button is flattened into five 0/1 events per change, so a client always receives
        // its whole state. For example, pushed right while clicked gives Left 0, Right 1, Up 0,
        // Down 0 and PressedMiddle 1.
        keyManager.addListener(
                RemoteControllerKey.create(RemoteControllerKey.FIVE_D_BUTTON),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        HardwareState.FiveDButton fiveDButton = (HardwareState.FiveDButton) newValue;
                        // All five start at 0, so a centred, unclicked button sends five zeros,
                        // which tells the client that every direction is released.
                        int dimensionLeft = 0;
                        int dimensionRight = 0;
                        int dimensionUp = 0;
                        int dimensionDown = 0;
                        int dimensionMiddle = 0;

                        // Horizontal: positive is right, negative is left
                        switch (fiveDButton.getHorizontalDirection()) {
                            case POSITIVE:
                                dimensionRight = 1;
                                break;
                            case NEGATIVE:
                                dimensionLeft = 1;
                                break;
                            // Any direction other than POSITIVE or NEGATIVE leaves both fields of
                            // this axis at 0.
                            default:
                                break;
                        }

                        // Vertical: positive is up, negative is down
                        switch (fiveDButton.getVerticalDirection()) {
                            case POSITIVE:
                                dimensionUp = 1;
                                break;
                            case NEGATIVE:
                                dimensionDown = 1;
                                break;
                            default:
                                break;
                        }

                        // The click is read independently of direction, so a press can be reported
                        // together with a push.
                        if (fiveDButton.isClicked()) {
                            dimensionMiddle = 1;
                        }

                        // The five events are always queued in the same order: Left, Right, Up,
                        // Down, PressedMiddle.
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FiveDimensionLeft,
                                    dimensionLeft)
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FiveDimensionRight,
                                    dimensionRight)
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FiveDimensionUp,
                                    dimensionUp)
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FiveDimensionDown,
                                    dimensionDown)
                            );

                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    AbstractServerSocketTask.InputFieldId.FiveDimensionPressedMiddle,
                                    dimensionMiddle)
                            );
                        }
                    }
                }
        );


        // The threads start only after every listener is registered and the switch value is
        // seeded, so the tasks begin with latestInputs already populated where possible.
        logger.info("Starting bluetooth server socket thread");
        bluetoothThread = new Thread(bluetoothTask);
        bluetoothThread.start();
        tcpThread = new Thread(tcpTask);
        tcpThread.start();
    }

    /**
     * Creates the relayer lazily under INSTANCE_LOCK. Later calls return the same instance, and
     * the context passed to them is ignored.
     */
    public static ControllerInputRelayer getInstance(Context applicationContext) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new ControllerInputRelayer(applicationContext);
            }
            return instance;
        }
    }

    /**
     * Closing the sockets and clearing the reference both happen under the lock. A concurrent
     * getInstance therefore returns either the old instance before it is closed or a new one
     * created afterwards.
     */
    public static void shutdown() {
        synchronized (INSTANCE_LOCK) {
            if (instance != null) {
                instance.closeSockets();
            }
            instance = null;
        }
    }

    /**
     * Each change produces one event while a client is connected: 1 while the HardwareState.Button
     * reports clicked, otherwise 0. The listener uses the same shared queue and connection checks
     * as the constructor's listeners.
     */
    public void addButtonListener(String keyName, AbstractServerSocketTask.InputFieldId fieldId) {
        KeyManager keyManager = KeyManager.getInstance();
        keyManager.addListener(
                RemoteControllerKey.create(keyName),
                new KeyListener() {
                    @Override
                    public void onValueChange(@Nullable Object oldValue, @Nullable Object newValue) {
                        if (bluetoothTask.clientConnected || tcpTask.clientConnected) {
                            inputEvents.add(new AbstractServerSocketTask.InputEvent(
                                    System.currentTimeMillis(),
                                    AbstractServerSocketTask.ControllerType.M2,
                                    fieldId,
                                    ((HardwareState.Button) newValue).isClicked() ? 1 : 0)
                            );
                        }
                    }
                }
        );
    }

    /**
     * Both tasks are closed before any join, so they shut down in parallel. Each join then waits
     * at most 1000 ms, about 2 s in the worst case. If a thread has not ended by then, the method
     * returns with that thread still alive.
     */
    public final void closeSockets() {
        logger.info("Closing socket tasks");
        this.bluetoothTask.close();
        this.tcpTask.close();
        try {
            this.bluetoothThread.join(1000);
        } catch (InterruptedException e) {
            logger.warn("Bluetooth socket thread interrupted");
            // Restoring the interrupt flag makes the following tcpThread.join throw at once. After
            // an interrupt here, the TCP thread is therefore not waited for.
            Thread.currentThread().interrupt();
        }
        try {
            this.tcpThread.join(1000);
        } catch (InterruptedException e) {
            logger.warn("Tcp socket thread interrupted");
            // Restores the interrupt status for the caller after the wait is abandoned.
            Thread.currentThread().interrupt();
        }
        logger.info("Socket tasks closed");
    }
}
