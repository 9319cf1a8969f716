/*
 * Scans for a pen over Bluetooth Low Energy, connects to it, and passes each 4-byte code it
 * notifies to every registered callback. Bound clients get the service through
 * BluetoothServiceBinder, register a callback under a key, and call startScanBluetoothDevices.
 * They then pick a device from getDeviceList or onLeScan and pass it to connBluetoothDevice. Once
 * connected, services are discovered and notifications are switched on for each notifying
 * characteristic. Each change arrives in dataReceived, which decodes it and fans it out; scans
 * stop on their own after SCAN_PERIOD.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 点读笔蓝牙服务：扫描、连接，并把笔发来的码交给前台界面
 */
public class BluetoothService extends Service {
    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * In milliseconds: a scan is stopped by mStopScanRunnable 10 s after it starts.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface BluetoothServiceCallback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onDataReceived(int code);

        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public class BluetoothServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private final IBinder mBinder = new BluetoothServiceBinder();
    /**
     * One callback per key, so each screen keeps one entry; it is read only through the
     * synchronized snapshot from callbacks().
     */
    private final Map<String, BluetoothServiceCallback> mCallbacks = new HashMap<>();
    /**
     * Found devices, with no two sharing an address; this class never clears the list, so it
     * carries over from one scan to the next.
     */
    private final List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothDevice mCurrentDevice;
    /**
     * Updated by connBluetoothDevice and onConnectionStateChange so that a screen opened later can
     * read it through getCurrentState.
     */
    private int mCurrentState = BluetoothProfile.STATE_DISCONNECTED;
    private boolean mScaning = false;

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanBluetoothDevices();
        }
    };

    /**
     * Devices are added on the main thread, where the device list is shown.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The duplicate check runs inside the posted task, so it sees every earlier add. A
            // device seen again, by address, is dropped, and callbacks hear of each device once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothDevice item : mDeviceList) {
                        if (item.getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    mDeviceList.add(device);
                    for (BluetoothServiceCallback callback : callbacks()) {
                        callback.onLeScan(device, rssi, scanRecord);
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.v(TAG, "onConnectionStateChange:" + newState);
            // The state is stored before callbacks run, so getCurrentState already matches what
            // they are told.
            mCurrentState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Notifications can only be enabled after discovery; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
            for (BluetoothServiceCallback callback : callbacks()) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // The local call only routes changes to this callback. Writing
                    // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the
                    // pen to send them, and that write is skipped when the characteristic has no
                    // such descriptor.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        // Older Android versions deliver the value only through the characteristic; both overloads
        // end in dataReceived.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataReceived(characteristic.getValue());
        }

        // Newer Android versions pass the value as an argument and call this overload instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            dataReceived(value);
        }
    };

    private void dataReceived(byte[] value) {
        // Values shorter than four bytes cannot hold a code and are dropped; bytes after the
        // fourth are ignored.
        if (value == null || value.length < 4) {
            return;
        }
        // Big-endian: bytes 00 00 01 2C give 300.
        int code = ByteUtils.byteArrayToInt(value);
        Log.v(TAG, "onDataReceived:" + code);
        for (BluetoothServiceCallback callback : callbacks()) {
            callback.onDataReceived(code);
        }
    }

    /**
     * Returns a copy, so a callback can be registered while a delivery loop is iterating, and
     * loops on different threads never share the map's iterator.
     */
    private synchronized List<BluetoothServiceCallback> callbacks() {
        return new ArrayList<>(mCallbacks.values());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // With no manager or no adapter, startScanBluetoothDevices does nothing.
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops any scan and cancels the pending timed stop before the service goes away.
        stopScanBluetoothDevices();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        super.onDestroy();
    }

    /**
     * One callback per key; a later one under the same key replaces it.
     */
    public synchronized void setBluetoothServiceCallback(String key, BluetoothServiceCallback callback) {
        mCallbacks.put(key, callback);
    }

    public void startScanBluetoothDevices() {
        // A scan that is already running is not restarted, so its stop timer is not reset.
        if (mAdapter == null || mScaning) {
            return;
        }
        // mScaning is only true when the system actually started the scan; a failed start posts no
        // timer and can be retried.
        mScaning = mAdapter.startLeScan(mLeScanCallback);
        if (mScaning) {
            // The timer ends a 10-second scan even if no one calls stopScanBluetoothDevices.
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        }
    }

    public void stopScanBluetoothDevices() {
        // The pending timer is removed first so a manual stop and the timer do not both fire.
        // stopLeScan is only called while a scan is on.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (mScaning) {
            mAdapter.stopLeScan(mLeScanCallback);
            mScaning = false;
        }
    }

    public boolean isScaning() {
        return mScaning;
    }

    public List<BluetoothDevice> getDeviceList() {
        // This is the live list, not a copy, and it is changed on the main thread.
        return mDeviceList;
    }

    public void connBluetoothDevice(BluetoothDevice device) {
        // Only one connection is kept; the previous one is closed before the new device is
        // connected.
        if (mGatt != null) {
            mGatt.close();
        }
        mCurrentDevice = device;
        mCurrentState = BluetoothProfile.STATE_CONNECTING;
        // With autoConnect false, the connection is attempted directly now rather than waiting for
        // the device to appear.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    public BluetoothDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public int getCurrentState() {
        return mCurrentState;
    }
}
