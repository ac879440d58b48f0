/*
 * Writes values through the support SDK's key-value storage and reads them back from a store
 * opened afresh on the same database. It also checks that a null written for a key removes it, so
 * reads fall back to the default they pass.
 */
package app.support

import common.CoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The support SDK's key-value storage keeps its values in its database, for the device id among others. */
@RunWith(RobolectricTestRunner::class)
class SupportKeyValueStoreTest {

    @Test
    fun valuesOutliveTheStoreAndTheDeviceIdIsKept() {
        val storage = CoreProvider.get().keyValueStorage
        storage.putString("key_support_device_id", "device-7")
        storage.putBoolean("fullPrivacy", true)
        // Loads the device id, with null as the argument, and saves it again, and the stored id
        // must still read "device-7" after that.
        DeviceIdStore().apply { loadDeviceId(null) }.saveDeviceId()

        // a store opened afresh reads the same database
        val reopened = SupportKeyValueStore(RuntimeEnvironment.getApplication())
        assertEquals("device-7", reopened.getString("key_support_device_id"))
        assertEquals(true, reopened.getBoolean("fullPrivacy", false))
    }

    @Test
    fun aNullRemovesTheKeyAndReadsFallBackToTheDefault() {
        val store = SupportKeyValueStore(RuntimeEnvironment.getApplication())
        store.putLong("server_time_delta", 42L)
        // Writing null removes the key instead of storing a value.
        store.putLong("server_time_delta", null)
        assertNull(store.getObject("server_time_delta"))
        // A missing key returns the default passed in, here 7, and so does a key that was never
        // written, such as sdkLanguage.
        assertEquals(7L, store.getLong("server_time_delta", 7L))
        assertEquals("en", store.getString("sdkLanguage", "en"))
    }
}
