/*
 * Holds a device id in memory, reading it from the core key-value storage and writing it back
 * under the same fixed key.
 */
package app.support;

import common.CoreProvider;
import common.Platform;
import common.StringChecks;

import storage.ActionHandler;

public class DeviceIdStore {
    private String deviceId;
    private ActionHandler store;

    public DeviceIdStore() {
        this.store = CoreProvider.get().getKeyValueStorage();
    }

    public void loadDeviceId(Platform object) {
        this.deviceId = this.store.getString("key_support_device_id");
    }

    public void saveDeviceId() {
        // An empty or unset id is never written, so an earlier stored value is left in place.
        if (!StringChecks.isEmpty(this.deviceId)) {
            this.store.putString("key_support_device_id", this.deviceId);
        }
    }
}
