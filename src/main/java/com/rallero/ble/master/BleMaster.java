/*
 * Drives one BLE peripheral, identified by a MAC string, through a state machine of State objects,
 * and the current state's class decides how connect, discovery, config, read, write and heartbeat
 * requests behave. Platform GATT events arrive at mGattCallback, which passes each one to every
 * registered callback. These include the logging callback added in the constructor and the
 * short-lived callbacks that states register while they wait for a result. Characteristic
 * notifications are also wrapped in a Frame and handed to frame listeners and collectors. Commands
 * go to one of two executors: a connection executor opened at construction, and a data executor
 * whose gate changeState opens on CONFIG_SUCCESS and closes on DISCONNECTED.
 */
package com.rallero.ble.master;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import com.rallero.ble.Utils;
import com.rallero.ble.command.ConnectionCommand;
import com.rallero.ble.command.ConnectionWatchDog;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.FrameListener;
import com.rallero.command.Command;
import com.rallero.command.CommandExecutor;
import com.rallero.command.CommandTask;

import ble.log.BleLog;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleMaster {

    private static final String TAG = "BleMaster";

    // Main state-machine states for this controller.
    public enum StateName {
        DISCONNECTED,
        CONNECTED,
        SERVICES_DISCOVERED,
        SERVICES_DISCOVER_FAILED,
        CONFIG_SUCCESS,
        /**
         * toStateName also returns this for any State it does not match by class.
         */
        CONFIG_FAILED
    }

    public final Context mContext;

    /**
     * Not assigned in this class except when release() clears it to null; ConfigSuccessState reads
     * and writes through it.
     */
    BluetoothGatt mBluetoothGatt;

    /**
     * Runs ConnectionCommand instances only; its gate is opened in the constructor and closed only
     * in release().
     */
    private final CommandExecutor mConnectionExecutor;

    /**
     * Runs every command that is not a ConnectionCommand, gated by changeState so that data work
     * waits until configuration succeeds.
     */
    private final CommandExecutor mDataExecutor;

    /**
     * Keyed by service UUID; insertion order matters because ConfigSuccessState picks the first
     * matching profile for heartbeats and reads.
     */
    final Map<UUID, ServiceProfile> mServiceProfiles = new LinkedHashMap<>();

    /**
     * Copy-on-write lists let states add and remove their one-shot callbacks while a dispatch loop
     * is iterating, with no ConcurrentModificationException; a loop already running keeps the
     * snapshot it started with, so a callback added mid-dispatch misses that event.
     */
    private final List<BluetoothGattCallback> mGattCallbacks;

    private final List<FrameCollector<Frame>> mCollectors;

    private final List<FrameListener<Frame>> mListeners;

    private final List<StateListener> mStateListeners;

    private final ConnectionWatchDog mConnectionWatchDog;

    /**
     * Set only by changeState; every public operation below delegates to it.
     */
    private State mCurrentState;

    String mMac;

    /**
     * Starts at 512 and is what getMtu() returns; package-private, so other classes in the package
     * can change it.
     */
    int mMtu = 512;

    /**
     * When set, ConfigSuccessState uses it for heartbeats instead of its built-in one-byte write;
     * volatile so a provider set on one thread is seen by the thread running the heartbeat.
     */
    volatile HeartbeatProvider mHeartbeatProvider;

    public BleMaster(Context context, String mac) {
        this.mContext = context;
        this.mMac = mac;
        this.mGattCallbacks = new CopyOnWriteArrayList<>();
        this.mCollectors = new CopyOnWriteArrayList<>();
        this.mListeners = new CopyOnWriteArrayList<>();
        this.mStateListeners = new CopyOnWriteArrayList<>();
        this.mConnectionExecutor = new CommandExecutor("ble-conn");
        // Connection commands can run at once, while the data executor is left unopened and the
        // DisconnectedState set below closes its gate.
        this.mConnectionExecutor.openGate();
        this.mDataExecutor = new CommandExecutor("ble-data");
        this.mConnectionWatchDog = new ConnectionWatchDog(this);
        this.mConnectionWatchDog.start();

        // Field initialisers run before the constructor body, so mLogCallback already exists here
        // and becomes the first registered callback, logging each event before later callbacks see
        // it.
        addGattCallback(mLogCallback);

        // No state listener can be registered yet, so this only binds the state and closes the
        // data gate.
        changeState(new DisconnectedState());
    }

    /**
     * Each method forwards the event to every registered callback in registration order, and the
     * same instance added twice is called twice.
     */
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
            // Runs after every registered callback has seen the notification; the value becomes a
            // Frame carrying both the service and the characteristic UUID.
            handleValue(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // The PHY callbacks exist only from API 26 (Android O), so they are forwarded only on
            // such devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (BluetoothGattCallback callback : mGattCallbacks) {
                    callback.onPhyRead(gatt, txPhy, rxPhy, status);
                }
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (BluetoothGattCallback callback : mGattCallbacks) {
                    callback.onPhyUpdate(gatt, txPhy, rxPhy, status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback callback : mGattCallbacks) {
                callback.onServicesDiscovered(gatt, status);
            }
        }
    };

    /**
     * Each method returns at once when logging is off, so no address lookup, string or hex dump is
     * built; a null gatt, device, characteristic or descriptor is logged as n/a.
     */
    private final BluetoothGattCallback mLogCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            String uuid = characteristic == null ? "n/a" : characteristic.getUuid().toString();
            byte[] value = characteristic == null ? null : characteristic.getValue();
            int len = value == null ? 0 : value.length;
            // Only notifications log the value in hex; reads log just its length.
            BleLog.debug(TAG, "cb characteristicChanged addr=" + addr + " uuid=" + uuid + " len=" + len
                    + " hex=" + (value == null ? "" : Utils.hexByteToHexString(value)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            String uuid = characteristic == null ? "n/a" : characteristic.getUuid().toString();
            byte[] value = characteristic == null ? null : characteristic.getValue();
            int len = value == null ? 0 : value.length;
            BleLog.debug(TAG, "cb characteristicRead addr=" + addr + " uuid=" + uuid
                    + " status=" + status + " len=" + len);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            String uuid = characteristic == null ? "n/a" : characteristic.getUuid().toString();
            BleLog.debug(TAG, "cb characteristicWrite addr=" + addr + " uuid=" + uuid + " status=" + status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            // Connection changes log at info level, while every other event logs at debug level.
            BleLog.info(TAG, "cb connectionStateChange addr=" + addr + " status=" + status + " newState=" + newState);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            String uuid = descriptor == null ? "n/a" : descriptor.getUuid().toString();
            byte[] value = descriptor == null ? null : descriptor.getValue();
            int len = value == null ? 0 : value.length;
            BleLog.debug(TAG, "cb descriptorRead addr=" + addr + " uuid=" + uuid
                    + " status=" + status + " len=" + len);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            String uuid = descriptor == null ? "n/a" : descriptor.getUuid().toString();
            BleLog.debug(TAG, "cb descriptorWrite addr=" + addr + " uuid=" + uuid + " status=" + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb mtuChanged addr=" + addr + " mtu=" + mtu + " status=" + status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb phyRead addr=" + addr + " txPhy=" + txPhy + " rxPhy=" + rxPhy + " status=" + status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb phyUpdate addr=" + addr + " txPhy=" + txPhy + " rxPhy=" + rxPhy + " status=" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb remoteRssi addr=" + addr + " rssi=" + rssi + " status=" + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb reliableWriteCompleted addr=" + addr + " status=" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!BleLog.isEnabled()) {
                return;
            }
            String addr = gatt == null || gatt.getDevice() == null ? "n/a" : gatt.getDevice().getAddress();
            BleLog.debug(TAG, "cb servicesDiscovered addr=" + addr + " status=" + status);
        }
    };

    public void addFrameCollector(FrameCollector<Frame> collector) {
        this.mCollectors.add(collector);
    }

    public void addFrameListener(FrameListener<Frame> listener) {
        this.mListeners.add(listener);
    }

    /**
     * A callback added here receives every event forwarded by mGattCallback until
     * removeGattCallback drops it.
     */
    public void addGattCallback(BluetoothGattCallback callback) {
        this.mGattCallbacks.add(callback);
    }

    public void addStateListener(StateListener stateListener) {
        this.mStateListeners.add(stateListener);
    }

    /**
     * Order matters here. The state is bound to this controller before listeners hear of it, and
     * listeners run before the data gate opens. A data command submitted from a CONFIG_SUCCESS
     * listener is therefore queued before the gate opens. DISCONNECTED closes the gate before the
     * listeners run, so a reconnect they start cannot reach CONFIG_SUCCESS and then have its
     * opened gate closed again. States other than CONFIG_SUCCESS and DISCONNECTED leave the gate
     * as it is.
     */
    void changeState(State state) {
        mCurrentState = state;
        mCurrentState.setStateContext(this);
        StateName stateName = toStateName(mCurrentState);
        BleLog.info(TAG, "state -> " + stateName);
        if (stateName == StateName.DISCONNECTED) {
            mDataExecutor.closeGate();
        }
        for (StateListener stateListener : mStateListeners) {
            stateListener.onStateChanged(stateName);
        }
        if (stateName == StateName.CONFIG_SUCCESS) {
            mDataExecutor.openGate();
        }
    }

    /**
     * Shorthand for priority 0.
     */
    public CommandTask submit(Command command) {
        return this.submit(command, 0);
    }

    /**
     * These entry points only forward to the current state, so one call can act in one state and
     * only log a warning in another; ConfigSuccessState, for example, just warns on connect and
     * discoverServices.
     */
    public void config() {
        mCurrentState.handleConfig();
    }

    public void connect() {
        mCurrentState.handleConnect();
    }

    public void disconnect() {
        mCurrentState.handleDisconnect();
    }

    public void discoverServices() {
        mCurrentState.handleDiscoverServices();
    }

    public StateName getCurrentState() {
        return toStateName(this.mCurrentState);
    }

    public int getMtu() {
        return this.mMtu;
    }

    public boolean heartbeat() {
        return mCurrentState.handleHeartbeat();
    }

    /**
     * In ConfigSuccessState this blocks the caller for up to 10 seconds and returns null on any
     * failure.
     */
    public byte[] readData() {
        return mCurrentState.handleReadData();
    }

    /**
     * Maps by class with instanceof, so anything unmatched, null included, falls through to
     * CONFIG_FAILED; a new State subclass not added here would be reported as CONFIG_FAILED.
     */
    private static StateName toStateName(State state) {
        if (state instanceof DisconnectedState) {
            return StateName.DISCONNECTED;
        } else if (state instanceof ConnectedState) {
            return StateName.CONNECTED;
        } else if (state instanceof ServicesDiscoveredState) {
            return StateName.SERVICES_DISCOVERED;
        } else if (state instanceof ServicesDiscoverFailedState) {
            return StateName.SERVICES_DISCOVER_FAILED;
        } else if (state instanceof ConfigSuccessState) {
            return StateName.CONFIG_SUCCESS;
        } else {
            return StateName.CONFIG_FAILED;
        }
    }

    /**
     * Set by the first release() and never cleared, so a call made after it is set returns
     * immediately.
     */
    private volatile boolean mReleasing;

    public void release() {
        if (mReleasing) {
            return;
        }
        mReleasing = true;
        // Teardown runs on its own thread, so release() returns without waiting for the watchdog
        // or the executors.
        new Thread(() -> {
            mConnectionWatchDog.stop();
            mConnectionWatchDog.release();

            removeGattCallback(mLogCallback);

            // The handle is refreshed while it is still referenced and then dropped, so later
            // state code sees null.
            refreshGattCache(mBluetoothGatt);
            mBluetoothGatt = null;

            // Only the connection executor's gate is closed before shutdown; the data executor is
            // shut down with its gate as it stands.
            mConnectionExecutor.closeGate();
            mConnectionExecutor.shutdown();
            mDataExecutor.shutdown();
        }).start();
    }

    public void removeFrameCollector(FrameCollector<Frame> collector) {
        this.mCollectors.remove(collector);
    }

    public void removeFrameListener(FrameListener<Frame> listener) {
        this.mListeners.remove(listener);
    }

    public void removeGattCallback(BluetoothGattCallback callback) {
        this.mGattCallbacks.remove(callback);
    }

    public void removeStateListener(StateListener stateListener) {
        this.mStateListeners.remove(stateListener);
    }

    public void setHeartbeatProvider(HeartbeatProvider heartbeatProvider) {
        this.mHeartbeatProvider = heartbeatProvider;
    }

    /**
     * Routing is by command type alone: a ConnectionCommand goes to the connection executor and
     * everything else to the gated data executor, whatever its priority.
     */
    public CommandTask submit(Command command, int priority) {
        if (command instanceof ConnectionCommand) {
            return mConnectionExecutor.submitWithPriority(command, priority);
        }
        return mDataExecutor.submitWithPriority(command, priority);
    }

    public boolean writeData(UUID serviceUuid, byte[] data, boolean noResponse) {
        return mCurrentState.handleWriteData(serviceUuid, data, noResponse);
    }

    /**
     * Every listener gets the frame before any collector does, and all of them receive the same
     * Frame instance.
     */
    private void handleValue(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        Frame frame = new Frame(serviceUuid, characteristicUuid, value);
        for (FrameListener<Frame> listener : mListeners) {
            listener.processFrame(frame);
        }
        for (FrameCollector<Frame> collector : mCollectors) {
            collector.processFrame(frame);
        }
    }

    /**
     * refresh is looked up on BluetoothGatt by reflection, so any failure, such as the method
     * being absent or refused, is caught and only logged.
     */
    private static void refreshGattCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            Method refreshMethod = BluetoothGatt.class.getMethod("refresh");
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(gatt);
        } catch (Exception e) {
            BleLog.warn(TAG, "refreshGattCache:" + e.getMessage());
        }
    }
}
