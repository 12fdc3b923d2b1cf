// Robolectric's Bluetooth device shadow, registered in robolectric.properties: each RFCOMM socket the app
// opens is a new one (as on Android; the base shadow hands out one socket per device), and it is handed to
// the car kit stand-in, so that the kit answers over SPP as over GATT.
package com.solvovo.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;
import java.util.function.BiConsumer;

@Implements(BluetoothDevice.class)
public class KitSocketShadow extends ShadowBluetoothDevice {
    static volatile BiConsumer<BluetoothDevice, BluetoothSocket> sSockets;
    @RealObject
    private BluetoothDevice mDevice;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (sSockets != null) {
            sSockets.accept(mDevice, socket);
        }
        return socket;
    }
}
