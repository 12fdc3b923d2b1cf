package com.zentalia.lpvr.blelib.ble;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The car kit's GATT service: requests are written to the write characteristic, answers come as
 * notifications of the notify characteristic.
 */
public class BleConfig {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static List<UUID> getServiceUuids() {
        return Collections.singletonList(SERVICE_UUID);
    }
}
