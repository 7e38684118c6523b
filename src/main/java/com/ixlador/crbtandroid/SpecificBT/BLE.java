/*
 * Bridges Android Bluetooth Low Energy to a Unity app: it scans, connects, discovers services and
 * reads, writes or subscribes to GATT characteristics, and reports results back through
 * UnityPlayer.UnitySendMessage. Requests arrive as public methods that mark the target device busy
 * in stateDeviceMap and issue a GATT call. The matching BluetoothGattCallback method later sets
 * the device back to connected, so each device has only one GATT operation in flight at a time. An
 * adapter-wide state (idle, busy, off) is sent to the "BluetoothManager" object, scanner progress
 * goes to "Scanner", and per-device events and data go to "DeviceManager". Received characteristic
 * values are cached per device and per characteristic UUID, where getPacketList returns the latest
 * one.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLE extends AbsBluetooth {
    /**
     * Per-device states kept in stateDeviceMap and returned by getDeviceState; busy is the lock
     * that read, write and setCharacteristicNotification wait on, and the GATT callbacks release
     * it by writing connected.
     */
    private static final int DEVICE_STATE_BUSY = 3;
    private static final int DEVICE_STATE_CONNECTED = 1;
    private static final int DEVICE_STATE_DISCONNECTED = 2;
    private static final int DEVICE_STATE_ERROR = 5;
    private static final int DEVICE_STATE_OFF = 6;
    private static final int DEVICE_STATE_ON = 0;
    private static final int DEVICE_STATE_STREAMING = 4;
    /**
     * Adapter-wide states stored in the inherited state field and sent to Unity as the
     * OnStatusChanged argument, e.g. "1" while a connect or disconnect is in progress.
     */
    private static final int STATE_BUSY = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_OFF = 2;
    public static final String TAG = "";

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Holds the most recent status or error message so the caller can poll it; many branches set
     * it alongside the log line.
     */
    public String debugString;
    private boolean scanning;
    /**
     * 256-entry lookup table for the checksum in sendViatomDataRequest, indexed by the running
     * checksum XOR the next data byte.
     */
    private static final char[] Table_CRC8 = {
            0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, 0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D,
            0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, 0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D,
            0xE0, 0xE7, 0xEE, 0xE9, 0xFC, 0xFB, 0xF2, 0xF5, 0xD8, 0xDF, 0xD6, 0xD1, 0xC4, 0xC3, 0xCA, 0xCD,
            0x90, 0x97, 0x9E, 0x99, 0x8C, 0x8B, 0x82, 0x85, 0xA8, 0xAF, 0xA6, 0xA1, 0xB4, 0xB3, 0xBA, 0xBD,
            0xC7, 0xC0, 0xC9, 0xCE, 0xDB, 0xDC, 0xD5, 0xD2, 0xFF, 0xF8, 0xF1, 0xF6, 0xE3, 0xE4, 0xED, 0xEA,
            0xB7, 0xB0, 0xB9, 0xBE, 0xAB, 0xAC, 0xA5, 0xA2, 0x8F, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9D, 0x9A,
            0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, 0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A,
            0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, 0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A,
            0x89, 0x8E, 0x87, 0x80, 0x95, 0x92, 0x9B, 0x9C, 0xB1, 0xB6, 0xBF, 0xB8, 0xAD, 0xAA, 0xA3, 0xA4,
            0xF9, 0xFE, 0xF7, 0xF0, 0xE5, 0xE2, 0xEB, 0xEC, 0xC1, 0xC6, 0xCF, 0xC8, 0xDD, 0xDA, 0xD3, 0xD4,
            0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, 0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44,
            0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, 0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34,
            0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, 0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63,
            0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, 0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13,
            0xAE, 0xA9, 0xA0, 0xA7, 0xB2, 0xB5, 0xBC, 0xBB, 0x96, 0x91, 0x98, 0x9F, 0x8A, 0x8D, 0x84, 0x83,
            0xDE, 0xD9, 0xD0, 0xD7, 0xC2, 0xC5, 0xCC, 0xCB, 0xE6, 0xE1, 0xE8, 0xEF, 0xFA, 0xFD, 0xF4, 0xF3
    };
    /**
     * Scan results are forwarded to Unity one by one as they arrive; nothing is stored here, so
     * the same device may be reported many times during one scan.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            logSpecific("Discovered device " + result.getDevice().getAddress());
            debugString = "Discovered device " + result.getDevice().getAddress();
            // The message is "address,name"; a device without an advertised name is sent with the
            // text "null" after the comma, because string concatenation turns a null name into
            // that word.
            UnityPlayer.UnitySendMessage("Scanner", "OnNotify", result.getDevice().getAddress() + "," + result.getDevice().getName());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            String errorMessage = "";
            // The failure is reported to Unity before the error code is translated, so the Scanner
            // status changes even for codes not listed below, which leave errorMessage empty.
            scannerState = SCAN_FAILED;
            logSpecific("Scanner state: " + state);
            UnityPlayer.UnitySendMessage("Scanner", "SetStatus", Integer.toString(scannerState));
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    errorMessage = "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorMessage = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    // For this code the adapter is switched off and back on after a 100 ms pause;
                    // any exception from that is only logged, and the scan is not restarted here.
                    try {
                        mAdapter.disable();
                        Thread.sleep(100);
                        mAdapter.enable();
                    } catch (Exception e ) {
                        logSpecific("Error while reactivating bluetooth adapter: " + errorMessage);
                    }
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    errorMessage = "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorMessage = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
                case SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                    errorMessage = "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
                    break;
                case SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                    errorMessage = "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
                    break;

            }
            logSpecific("Error while scanning: " + errorMessage);
            debugString = "Error while scanning: " + errorMessage;
        }
    };

    /**
     * Receives all GATT events for every device connected through connect, since all connectGatt
     * calls pass this same callback; device identity comes from gatt.getDevice().getAddress().
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // On connect, a new address is stored with its BluetoothGatt and marked busy while
        // services are discovered, and onServicesDiscovered clears that busy mark. On disconnect
        // the stored handle is closed and removed; a handle not in the map is closed directly.
        // Every event other than connected resets the adapter state to idle.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Written first so a repeated connected event for an already known address still
                // leaves it marked connected, without starting a second discovery.
                stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
                if (!connectedDeviceMap.containsKey(address)) {
                    connectedDeviceMap.put(address, gatt);

                    // Marked busy before discoverServices so read, write and notification requests
                    // wait until discovery has filled in the services.
                    stateDeviceMap.put(address, DEVICE_STATE_BUSY);
                    gatt.discoverServices();
                    logSpecific("Device " + gatt.getDevice().getAddress() + " has connected");
                    UnityPlayer.UnitySendMessage("DeviceManager", "OnConnectionSuccess", gatt.getDevice().getAddress() + "," + gatt.getDevice().getName());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connectedDeviceMap.containsKey(address)) {

                    // The map's handle is closed, not the callback's argument, and removed
                    // afterwards so later containsKey checks treat the address as not connected;
                    // its state entry stays as disconnected.
                    connectedDeviceMap.get(address).close();
                    stateDeviceMap.put(address, DEVICE_STATE_DISCONNECTED);
                    connectedDeviceMap.remove(address);
                    logSpecific("Device " + gatt.getDevice().getAddress() + " has disconnected");
                    UnityPlayer.UnitySendMessage("DeviceManager", "OnDisconnect", gatt.getDevice().getAddress());
                } else {
                    // A disconnect for an address never stored, e.g. a connect attempt that failed
                    // before connecting, still closes its GATT handle.
                    gatt.close();
                }

                // Both disconnect paths end here so that a pending connect or disconnect, which
                // set the adapter busy, is released.
                state = STATE_IDLE;
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
                logSpecific("BluetoothManager - Idle");
            } else {
                logSpecific("Device " + address + " received a different state: " + newState);
                //Return to state idle whatever it happen
                state = STATE_IDLE;
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
                logSpecific("BluetoothManager - Idle");
            }
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery runs only once per connection, triggered from onConnectionStateChange.
            // Success stores the service UUID strings for getServicesForDevice; on either outcome
            // the device returns to connected and the adapter to idle, so a failed discovery does
            // not leave callers waiting on busy.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                state = SERVICES_DISCOVERED;
                List<String> discoveredServices = new ArrayList<>();
                for(BluetoothGattService service : gatt.getServices()) {
                    discoveredServices.add(service.getUuid().toString());
                    logSpecific("onServiceDiscovered: "+ service.getUuid());
                }
                // Replaces any earlier list for this address, so the list matches the latest
                // connection.
                servicesDeviceMap.put(gatt.getDevice().getAddress(),discoveredServices);
                stateDeviceMap.put(gatt.getDevice().getAddress(),DEVICE_STATE_CONNECTED);

                //Return to state idle ALWAYS AFTER THE DISCOVERED SERVICE
                state = STATE_IDLE;
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
                logSpecific("BluetoothManager - Idle");
            }
            else {
                logSpecific("onServicesDiscovered received: " + status);
                debugString = "onServicesDiscovered received: " + status;
                stateDeviceMap.put(gatt.getDevice().getAddress(), DEVICE_STATE_CONNECTED);
                state = STATE_IDLE;
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
            }
        }

        // Handles notifications enabled by setCharacteristicNotification: the new value overwrites
        // the previous one cached under this device and characteristic UUID, and is also pushed to
        // Unity as "address,uuid,HEX", e.g. "AA:BB:...,<uuid>,0A1F" for bytes 0x0A 0x1F.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt,characteristic);
            String value = byteArrayToHexString(characteristic.getValue());
            logSpecific("onCharacteristicChanged - " + gatt.getDevice().getAddress() + " : " + value);
            // Both branches store the value under characteristic.getUuid().toString(), which is
            // lowercase; getPacketList lowercases its argument to match.
            if(devicePacketMap.containsKey(gatt.getDevice().getAddress())) {
                HashMap<String,byte[]> packetsMap = devicePacketMap.get(gatt.getDevice().getAddress());
                packetsMap.put(characteristic.getUuid().toString(), characteristic.getValue());
                devicePacketMap.put(gatt.getDevice().getAddress(), packetsMap);
                UnityPlayer.UnitySendMessage("DeviceManager", "OnDataReceived", gatt.getDevice().getAddress() + "," + characteristic.getUuid() + "," + value);
            }
            else {
                // device not present
                HashMap<String, byte[]> packetsMap = new HashMap<>();
                packetsMap.put(characteristic.getUuid().toString(), characteristic.getValue());
                devicePacketMap.put(gatt.getDevice().getAddress(),packetsMap);
                UnityPlayer.UnitySendMessage("DeviceManager", "OnDataReceived", gatt.getDevice().getAddress() + "," + characteristic.getUuid()+","+value);
            }
            // Marked streaming after every notification; read, write and notification requests
            // only wait on busy, so streaming does not block them.
            stateDeviceMap.put(gatt.getDevice().getAddress(), DEVICE_STATE_STREAMING);

        }

        // Completes a read started by read(): on success the value goes into devicePacketMap,
        // where getPacketList finds it; unlike notifications, nothing is sent to Unity. Every path
        // ends by setting the device connected, which releases the read() caller and any request
        // waiting on busy.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            super.onCharacteristicRead(gatt,characteristic,status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific(gatt.getDevice().getAddress() + " successfully read");
                // The first branch updates the existing inner map in place; the second creates one
                // for a device that has not yet sent any value.
                if(devicePacketMap.containsKey(gatt.getDevice().getAddress())) {
                    HashMap<String, byte[]> packetsMap = devicePacketMap.get(gatt.getDevice().getAddress());

                    packetsMap.put(characteristic.getUuid().toString(), characteristic.getValue());
                    logSpecific("onCharacteristic read first if: " + devicePacketMap.get(gatt.getDevice().getAddress()).put(characteristic.getUuid().toString(), characteristic.getValue()));

                    }
                else {
                    HashMap<String, byte[]> packetsMap = new HashMap<>();
                    packetsMap.put(characteristic.getUuid().toString(), characteristic.getValue());
                    devicePacketMap.put(gatt.getDevice().getAddress(),packetsMap);
                    logSpecific("onCharacteristic read second if: " + devicePacketMap.put(gatt.getDevice().getAddress(), packetsMap));

                }
            }
            else {
                logSpecific("Error during read: " + status);
                // On failure the device shows the error state for about one second, on the
                // callback's thread, before returning to connected.
                stateDeviceMap.put(gatt.getDevice().getAddress(), DEVICE_STATE_ERROR);
                try {
                    Thread.sleep(1000);
                    stateDeviceMap.put(gatt.getDevice().getAddress(), DEVICE_STATE_CONNECTED);
                }
                catch (Exception e) {
                    logSpecific("Error while waiting");
                }

            }
            // Runs on every path, so a read always releases the busy mark whatever its status.
            stateDeviceMap.put(gatt.getDevice().getAddress(), DEVICE_STATE_CONNECTED);
        }

        //This method fires after the write event
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            // Completes a write started by write(); the status is only logged, and the device is
            // set back to connected in every case so the next queued request can proceed.
            super.onCharacteristicWrite(gatt,characteristic,status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific( gatt.getDevice().getAddress() + " successfully wrote on characteristic " + characteristic.getUuid());
            }
            else {
                logSpecific( "Error during write: " + status);
            }
            stateDeviceMap.put(gatt.getDevice().getAddress(),DEVICE_STATE_CONNECTED);
        }

        // Completes the descriptor write from setCharacteristicNotification and, like the write
        // callback, releases the busy mark whatever the status.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt,descriptor,status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific( gatt.getDevice().getAddress() + " successfully wrote on descriptor " + descriptor.getUuid());
            }
            else {
                logSpecific( "Error during write: " + status);
            }
            stateDeviceMap.put(gatt.getDevice().getAddress(),DEVICE_STATE_CONNECTED);
        }


    };

    public int sensorState = 2;

    /**
     * The LE scanner is fetched once here from the inherited adapter, and scanDevices and stopScan
     * reuse it.
     */
    public BLE(BluetoothAdapter adapter, Context context) {
        super(adapter,context);
        this.bluetoothLeScanner = mAdapter.getBluetoothLeScanner();
    }

    /**
     * Idle is reported right after enable() is requested, while the adapter may still be turning
     * on; if it was already on, nothing is sent to Unity.
     */
    @Override
    public void turnOnBluetooth() {
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
            state = STATE_IDLE;
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
            logSpecific("BluetoothManager - Idle");
        } else {
            logSpecific("Bluetooth already enabled");
            debugString = "Bluetooth already enabled";
        }
    }

    /**
     * Reports off right after disable() is requested; if the adapter was already off, only the
     * debug message is set.
     */
    @Override
    public void turnOffBluetooth() {
        if (mAdapter.isEnabled()) {
            mAdapter.disable();
            state = STATE_OFF;
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
            logSpecific("BluetoothManager - OFF");
        } else {
            logSpecific("Bluetooth already off");
            debugString = "Bluetooth already off";
        }
    }

    /**
     * A second call while a scan is running is ignored. Otherwise the scan is started and a stop
     * is posted on mHandler to run after SCAN_PERIOD, which stops the scan and reports
     * SCAN_COMPLETE to Unity.
     */
    @Override
    public void scanDevices(){
        if (scannerState != SCANNING) {
            scannerState = SCANNING;
            logSpecific("Scanner state: " + scannerState);
            UnityPlayer.UnitySendMessage("Scanner", "SetStatus", Integer.toString(scannerState));
            // The stop is posted before startScan is called, so every scan started here has a
            // pending timed stop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothLeScanner.stopScan(leScanCallback);
                    scannerState = SCAN_COMPLETE;
                    logSpecific("Scanner state: " + state);
                    UnityPlayer.UnitySendMessage("Scanner", "SetStatus", Integer.toString(scannerState));
                }
            }, SCAN_PERIOD);
            logSpecific("Scan started");
            debugString = "Scan started";
            bluetoothLeScanner.startScan(leScanCallback);

        }
    }


    /**
     * Stops a running scan early; removeCallbacksAndMessages(null) cancels the pending timed stop
     * from scanDevices together with anything else queued on mHandler.
     */
    public void stopScan() {
        if (scannerState != SCANNING) {
            logSpecific("Device already stopped");
        } else {
            mHandler.removeCallbacksAndMessages(null);
            bluetoothLeScanner.stopScan(leScanCallback);
            scannerState = SCAN_COMPLETE;
            UnityPlayer.UnitySendMessage("Scanner", "SetStatus", Integer.toString(scannerState));
        }
    }


    // ----- Established connections ----
    @Override
    public boolean connect(final String address) {
        // Returns false only for a null adapter or address, or an address getRemoteDevice rejects;
        // otherwise true, meaning the request was handled, not that a connection exists. The
        // outcome reaches Unity later through onConnectionStateChange or checkConnectedDevices.
        if (mAdapter == null || address == null) {
            logSpecific("BluetoothAdapter not initialized or unspecified address. Address received is " + address);

            return false;
        }

        try{
            // The adapter is marked busy before the connection state is checked; only the
            // already-connected branch sets it back to idle here.
            state = STATE_BUSY;
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
            logSpecific("BluetoothManager - Busy");

            final BluetoothDevice device = mAdapter.getRemoteDevice(address);
            // The connection state comes from the system's GATT profile, not from
            // connectedDeviceMap, so a device connected by other means is also seen as connected.
            int connectionStatus = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            switch (connectionStatus) {
                case BluetoothProfile.STATE_CONNECTED:
                    logSpecific("Device [" + address + "] is already connected");
                    state = STATE_IDLE;
                    UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
                    logSpecific("BluetoothManager - Idle");
                    break;
                // While connecting or disconnecting, no new connection is started and the adapter
                // stays busy until a callback changes it.
                case BluetoothProfile.STATE_CONNECTING:
                    // sta gia' provando a connettersi
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    logSpecific("Device " + address + " is not connected, connecting it");
                    // mando il comando per connetermi al device
                    device.connectGatt(mContext,false, bluetoothGattCallback);

                    // Three seconds after connectGatt the system's connected list is checked; if
                    // the device is missing, Unity gets OnConnectionFailed. A connection that
                    // succeeds later is still handled by onConnectionStateChange.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkConnectedDevices(address);
                        }
                    },3000);

                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    // sta provando a disconnettersi
                    break;
            }
            return true;

        } catch (IllegalArgumentException e) {
            logSpecific("Device not found with provided address.  Unable to connect. Exception: " + e);
            return false;
        }
    }

    /**
     * Called from connect's timer thread. If the address matches a connected GATT device
     * (case-insensitive), it returns without changing state, leaving idle to be reported after
     * service discovery; otherwise it reports the failure and sets the adapter idle.
     */
    private void checkConnectedDevices(String address) {
        logSpecific( "Checking connected devices:");
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice d : connectedDevices) {
            if (d.getAddress().equalsIgnoreCase(address))
                return;
            // Only addresses that did not match are logged, and the loop stops at the first match.
            logSpecific(d.getAddress());
        }
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnConnectionFailed", address);
        state = STATE_IDLE;
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
        logSpecific("BluetoothManager - Idle");
    }


    /**
     * Returns false for an address not in connectedDeviceMap. Otherwise it starts the disconnect
     * and marks the adapter busy; the handle is closed, removed and the adapter set idle only when
     * onConnectionStateChange reports the disconnect.
     */
    @Override
    public boolean disconnect(final String address) {
        if (connectedDeviceMap.containsKey(address)) {
            connectedDeviceMap.get(address).disconnect();
            // Set before the disconnect completes, so getDeviceState reports disconnected while
            // the link may still be up.
            stateDeviceMap.put(address,DEVICE_STATE_DISCONNECTED);
            //Busy during disconnecting
            state = STATE_BUSY;
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnStatusChanged", Integer.toString(state));
            logSpecific("BluetoothManager - Busy");
            return true;
        }
        return false;
    }

    // This method is used for reading informations from a characteristic
    @Override
    public void read(final String characteristicUUID, final String serviceUUID, final String address) {
        // Starts an asynchronous read; this method only issues the request, and the value later
        // lands in devicePacketMap through onCharacteristicRead. Empty arguments or an unknown
        // address return without touching any state.
        if ("".equals(address) || "".equals(serviceUUID) || "".equals(characteristicUUID)) {
            logSpecific("Some input are missing");
            debugString = "Some input are missing";
            return;
        }
        try {
            // Device i'm working on is not in
            if (!connectedDeviceMap.containsKey(address)) {
                logSpecific("No device with this address connected!");
                debugString = "No device with this address connected!";
                return;
            }

            // Waits, polling every 500 ms, until the previous operation's callback has put this
            // device back to a non-busy state; the calling thread blocks meanwhile.
            while (stateDeviceMap.get(address) == DEVICE_STATE_BUSY) {
                Thread.sleep(500);
            }
            // Claims the device before issuing the read so other requests wait; each exit below
            // that issues no read sets it back to connected.
            stateDeviceMap.put(address, DEVICE_STATE_BUSY);

            // Here i take the match --> gatt to read informations
            BluetoothGatt gatt = connectedDeviceMap.get(address);
            // UUID service reference
            UUID service = UUID.fromString(serviceUUID);
            logSpecific(address + " is reading on characteristic " + characteristicUUID);
            logSpecific(" and service is " + gatt.getService(service));

            boolean found = false;
            // If the device has no such service, getService returns null and this loop throws; the
            // catch below then sets the device back to connected.
            for (BluetoothGattCharacteristic characteristic : gatt.getService(service).getCharacteristics()) {

                if (characteristic.getUuid().toString().equalsIgnoreCase(characteristicUUID)) {
                    found = true;

                    logSpecific(address + " is reading on characteristic " + characteristicUUID);
                    //Read the desired characteristics
                    boolean result = false;
                    int tries = 0;
                    // Up to five attempts, each after a 500 ms pause, so a refused request costs
                    // about 2.5 s before giving up; e.g. refused, refused, accepted ends with
                    // tries at 3.
                    while (!result && tries < 5) {
                        if (!result) {
                            Thread.sleep(500);
                            result = gatt.readCharacteristic(characteristic);
                            logSpecific("Reading operation n." + tries + ", result: " + result);
                        }
                        tries++;
                    }
                    // When the read is accepted the device stays busy here; onCharacteristicRead
                    // releases it.
                    if(!result){
                        stateDeviceMap.put(address,DEVICE_STATE_CONNECTED);
                        logSpecific("Reading operation failed");
                        return;
                    }
                }
            }
            // No characteristic UUID matched (compared case-insensitively), so no read was issued
            // and the busy mark is dropped here.
            if (!found) {
                stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
                logSpecific("No characteristic " + characteristicUUID + " on service " + serviceUUID);
            }
        } catch (Exception e ) {
            // Any exception, including a null service or a malformed UUID string, frees the device
            // so later requests are not stuck waiting.
            stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
            logSpecific("Exception is :" + e );
        }
    }

    /*
    This method is used to write some informations to the device
    1) Instance of the device
    2) Service instance
    3) Characteristic UUID to distinguish independently from the service -->
    NB: For the same characteristicUUID can be one or more services but one per time

    In the caller these informations will be given
    */
    @Override
    public void write(final String value, final String characteristicUUID, final String serviceUUID, final String address) throws InterruptedException {

        // Converts the hex string value to bytes and issues a characteristic write, leaving the
        // device busy until onCharacteristicWrite releases it. An unknown address returns without
        // any log or state change.
        if ("".equals(address) || "".equals(serviceUUID) || "".equals(characteristicUUID)) {
            logSpecific("Some input are missing");
            debugString = "Some input are missing";
            return;
        }
        try {
            // Follows the same busy handshake as read: wait in 500 ms steps, claim the device, and
            // release it on any exit that issues no write.
            if (connectedDeviceMap.containsKey(address)) {
                // Check if device is busy
                while (stateDeviceMap.get(address) == DEVICE_STATE_BUSY) {
                    Thread.sleep(500);
                }
                stateDeviceMap.put(address, DEVICE_STATE_BUSY);

                //Get the gatt instance of the device
                BluetoothGatt gatt = connectedDeviceMap.get(address);

                //UUID to get the service to write
                UUID service = UUID.fromString(serviceUUID);

                //UUID to get the characteristic
                UUID characteristics = UUID.fromString(characteristicUUID);

                // getCharacteristic returns null when the service has no such characteristic, and
                // that case is handled right below; a missing service instead throws and reaches
                // the catch.
                BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(characteristics);
                if (characteristic == null) {
                    stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
                    logSpecific("No characteristic " + characteristicUUID + " on service " + serviceUUID);
                    return;
                }

                // The value is set on the characteristic found above each time a characteristic
                // with a matching UUID is listed, so the write is issued once per match.
                for (BluetoothGattCharacteristic c : gatt.getService(service).getCharacteristics()) {
                    if (c.getUuid().toString().equalsIgnoreCase(characteristicUUID)) {
                        // Load the current value to characteristic
                        characteristic.setValue(hexStringToByteArray(value));
                        logSpecific(address + " is writing " + value + " on characteristic " + characteristicUUID);
                        //Write on the characteristic
                        boolean result = false;
                        int tries = 0;
                        // Up to ten attempts with a one-second pause before each, so a device that
                        // keeps refusing blocks the caller for about ten seconds.
                        while (!result && tries<10) {
                            if (!result) {
                                Thread.sleep(1000);
                                result = gatt.writeCharacteristic(characteristic);
                                logSpecific("Writing operation n." + tries + ", result: " + result);
                            }
                            tries++;
                        }
                        // Check if writing was successfully
                        if (!result) {
                            stateDeviceMap.put(address,DEVICE_STATE_CONNECTED);
                            logSpecific("Writing operation failed");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
            logSpecific(address + " write gave an exception: " + e);
        }
    }
    /*
    Method useful for enabling the notify for a characteristic
    */
    @Override
    public void setCharacteristicNotification (final String characteristicUUID, final String serviceUUID, final String address, boolean enabled) throws InterruptedException {
        // Turns notifications on or off in two steps: first locally via
        // setCharacteristicNotification, then on the device by writing the client configuration
        // descriptor. After an accepted descriptor write the device stays busy until
        // onDescriptorWrite. Unknown addresses are ignored.
        if ("".equals(address) || "".equals(serviceUUID) || "".equals(characteristicUUID)) {
            logSpecific("Some input are missing");
            debugString = "Some input are missing";
            return;
        }
        if (connectedDeviceMap.containsKey(address)) {
            try {
                //Get the busy state of the device
                while (stateDeviceMap.get(address) == DEVICE_STATE_BUSY) {
                    Thread.sleep(500);
                }
                stateDeviceMap.put(address,DEVICE_STATE_BUSY);

                BluetoothGatt gatt = connectedDeviceMap.get(address);
                UUID service = UUID.fromString(serviceUUID);
                UUID characteristics = UUID.fromString(characteristicUUID);
                BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(characteristics);

                // Instruct the bluetooth adapter to enable the notification
                logSpecific("Device " + address + " is busy " + (enabled ? "enabling" : "deactivating") + " notification on characteristic " + characteristicUUID);

                // The local registration alone does not make the device send notifications; the
                // descriptor write below does that.
                gatt.setCharacteristicNotification(characteristic, enabled);

                // The standard Bluetooth Client Characteristic Configuration descriptor; a
                // characteristic without it makes getDescriptor return null, which throws and is
                // handled by the catch below.
                UUID clientCharUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                boolean result = false;
                if (enabled) {
                    characteristic.getDescriptor(clientCharUUID).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else {
                    characteristic.getDescriptor(clientCharUUID).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                // Retry until the descriptor write is accepted, up to 5 times
                int tries = 0;
                // Unlike read and write, the first attempt is made at once and the 500 ms pause
                // only follows a refusal.
                while (!result && tries < 5) {
                    result = gatt.writeDescriptor(characteristic.getDescriptor(clientCharUUID));
                    if (!result) {
                        Thread.sleep(500);
                    }
                    tries++;
                }
                // Only a refused descriptor write frees the device here; an accepted one is freed
                // by onDescriptorWrite.
                if (!result) {
                    stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
                    logSpecific("Notification failed for device [" + address + "]: descriptor write refused");
                    debugString = "Notification failed for device [" + address + "]: descriptor write refused";
                }
            } catch (Exception e) {
                stateDeviceMap.put(address, DEVICE_STATE_CONNECTED);
                logSpecific("Caught an exception for device [" + address + "] - Exception is: " +e);
                debugString = "Notification failed for device [" + address + "]: " + e;
            }
        }
    }
    /*
    * ---------------------------------- DEVICE AND STATES RELATED METHODS
    */
    // Get the state of a single device
    @Override
    public int getDeviceState(String deviceAddress) {
        // Returns one of the DEVICE_STATE values, e.g. 4 after a notification arrived, or -1 for
        // an address never seen; entries are never removed, so a disconnected device still reports
        // 2.
        if (stateDeviceMap.containsKey(deviceAddress)) {
            return stateDeviceMap.get(deviceAddress);
        }

        logSpecific("There's no device with this address connected!");
        debugString = "There's no device with this address connected!";
        return -1;
    }

    // This return the last bytearray from the device based on the given characteristic id
    // Device packet map has the following structure:
    // 1) key is the address of the device
    // 2) value is the hashmap of the characteristics uuid
    @Override
    public byte[] getPacketList(final String characteristicsUuid, final String deviceAddress) {
        // Check if i've received some infos by the device
        if (devicePacketMap.containsKey(deviceAddress) ) {
                // Returns the latest bytes cached for the device and characteristic, or null when
                // none are cached; the value stays cached after reading, so repeated calls return
                // the same array until a new read or notification replaces it.
                logSpecific("Picking last packet from "+ deviceAddress + " for characteristic " + characteristicsUuid);
                // Keys are stored in lowercase, so a caller may pass the UUID in either case.
                if (devicePacketMap.get(deviceAddress).containsKey(characteristicsUuid.toLowerCase())) {
                    logSpecific("Value is " + devicePacketMap.get(deviceAddress).get(characteristicsUuid.toLowerCase()).toString());
                    return devicePacketMap.get(deviceAddress).get(characteristicsUuid.toLowerCase());
                }
                else {
                    logSpecific("No data for characteristic " + characteristicsUuid);
                    debugString = "No data for characteristic " + characteristicsUuid;
                    return null;
                }
            }
            else {
                logSpecific ("No data for device " + deviceAddress);
                debugString = "No data for device " + deviceAddress;
                return null;
            }
        }



    /**
     * Returns the last adapter-wide value stored in state, the same number last sent with
     * OnStatusChanged.
     */
    public int getBLEState() {
        return state;
    }

    /**
     * Returns null for an address not in connectedDeviceMap, and an empty array for a connected
     * device whose services are not yet discovered.
     */
    public String[] getServicesForDevice(String deviceAddress) {
        if (connectedDeviceMap.containsKey(deviceAddress)){
            // Empty until the services are discovered
            List<String> discoveredServices = servicesDeviceMap.containsKey(deviceAddress) ? servicesDeviceMap.get(deviceAddress) : new ArrayList<String>();
            String[] services = new String[discoveredServices.size()];
            int i = 0;
            for (String s: discoveredServices) {
                services[i] = s;
                i++;
            }
            return services;
            }
        else{
            debugString = "No device with address "+deviceAddress+" connected";
            return null;
        }

    }

    /**
     * Returns null for an address not connected, otherwise the UUID strings of the service's
     * characteristics; a malformed serviceUUID makes UUID.fromString throw
     * IllegalArgumentException, which is not caught here.
     */
    public String[] getCharacteristicFromAServiceForDevice(String deviceAddress, String serviceUUID) {
        if (connectedDeviceMap.containsKey(deviceAddress)) {
            BluetoothGattService service = connectedDeviceMap.get(deviceAddress).getService(UUID.fromString(serviceUUID));
            // Empty until the services are discovered, or for a service the device lacks
            List<BluetoothGattCharacteristic> discoveredCharacteristics = service != null ? service.getCharacteristics() : new ArrayList<BluetoothGattCharacteristic>();
            String[] characteristics = new String[discoveredCharacteristics.size()];
            int i = 0;
            for (BluetoothGattCharacteristic c: discoveredCharacteristics) {
                characteristics[i] = c.getUuid().toString();
                i++;
            }
            return characteristics;
        }
        else {
            debugString = "No device with address " + deviceAddress + " connected";
            return null;
        }
    }


    // Convert hex string values to bytearray
    private byte[] hexStringToByteArray(String s) {
        // Reads two characters per byte, so an odd-length string drops its last character, e.g.
        // "ABC" becomes the single byte 0xAB; a non-hex pair throws NumberFormatException.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            int index = i * 2;
            // Values above 0x7F fit in a byte only by wrapping, e.g. "FF" parses to 255 and is
            // stored as -1.
            int j = Integer.parseInt(s.substring(index, index + 2), 16);
            data[i] = (byte) j;
        }
        return data;
    }
    //Let's convert bytes info to readable  string
    private String byteArrayToHexString(byte[] b){
        // Builds uppercase hex with two digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; the
        // first byte is read directly, so the array must have at least one element.
        String result = (String.format("%02X", b[0]));
        for (int i=1; i < b.length; i++){
            result +=(String.format("%02X", b[i]));
        }
        return result;
    }

    /*
     * Sends a request for a new packet for the O2Ring
     */

    public void sendViatomDataRequest(final String characteristicsUuid, final String serviceUuid, final String deviceAddress) {

        // Builds an 8-byte request, adds a checksum in the last byte and sends it through write(),
        // so it uses the same busy handshake and blocking retries as any other write.
        logSpecific("Requesting a new packet for the O2Ring and resetting DataPacket");

        // Building the Request Packet
            byte[] data = new byte[8];
            data[0] = (byte) 0xAA; // header
            data[1] = (byte) 0x17; // data type
            data[2] = (byte)0xe8; // length
            data[data.length - 1] = (byte) 0x00; // Null the last character as we want to generate a new one
        // Bytes 3 to 6 are never assigned and stay zero, as Java initialises new arrays.
        byte crc = 0x00; // CRC Initialised to 0

        // Table-driven checksum: each of the first seven bytes is XORed into the running value and
        // the result indexes Table_CRC8; the & 0xFF turns the signed byte into an index from 0 to
        // 255.
        for(int i=0; i< data.length-1; i++) {
            int position = (crc ^ data[i]) & 0xFF;
            crc = (byte)Table_CRC8[position];
        }

        // The checksum goes into the byte that was zeroed above, so only bytes 0 to 6 are covered
        // by it.
        data[7] = crc;
        try {
            // The bytes go back to hex text because write() expects a hex string; any exception,
            // including an interrupted wait, is discarded here.
            write(byteArrayToHexString(data), characteristicsUuid, serviceUuid, deviceAddress);
        }
        catch (Exception e) {

        }

    }

}
