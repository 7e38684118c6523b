/*
 * Bluetooth back end with the same operations as AbsBluetooth but no behaviour: every operation
 * does nothing, connect and disconnect report false, getPacketList yields an empty array and
 * getDeviceState yields -1. Only its constructor acts, through AbsBluetooth, which builds the maps
 * and handler and sets OFF or IDLE state.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BTClassic extends AbsBluetooth{

    public BTClassic(BluetoothAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected void scanDevices() {

    }

    @Override
    protected void turnOnBluetooth() {

    }

    @Override
    protected void turnOffBluetooth() {

    }

    @Override
    protected boolean connect(String udid) {
        return false;
    }

    @Override
    protected boolean disconnect(String udid) {
        return false;
    }

    @Override
    protected void read(String characteristic, String service, String udid) throws InterruptedException {
    }

    @Override
    protected void write(String data, String characteristic, String service, String udid) throws InterruptedException {

    }

    @Override
    protected void setCharacteristicNotification(String characteristic, String service, String udid, boolean enable) throws InterruptedException {

    }

    @Override
    protected byte[] getPacketList(String characteristic, String udid) {
        return new byte[0];
    }

    @Override
    protected int getDeviceState(String udid) {
        // -1 matches none of the state constants 0 to 5 declared in AbsBluetooth.
        return -1;
    }
}
