/*
 * Tests the BLE plug-in under Robolectric by calling CBluetooth's static entry points as Unity
 * would, with the adapter, scanner, device and GATT shadows playing the radio and the remote
 * device. Results come back as return values and state getters, and as comma-separated events read
 * with PopEvent. Radio state changes also reach Unity as messages. A typical run is
 * setUpWithRadioOn, registration of scan filters and services, StartScan, an advertise call, then
 * connect and discovery through connectAndDiscover. Later GATT requests are checked to leave the
 * plug-in not busy once their callbacks have run, and tearDown calls Teardown only when the state
 * is not already Invalid.
 */
package jp.bralerex.pokemonsleep.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.bralerex.pokemonsleep.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Company id matched against manufacturer data; SERVICE_DATA is the 16-bit UUID matched
     * against service data, the short form of SERVICE.
     */
    private static final int COMPANY = 0x0a12;
    private static final int SERVICE_DATA = 0xfe5c;
    private static final String SERVICE = "0000fe5c-0000-1000-8000-00805f9b34fb";
    private static final String CONTROL_POINT = "0000aa01-0000-1000-8000-00805f9b34fb";
    private static final String DATA = "0000aa02-0000-1000-8000-00805f9b34fb";
    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String ABSENT_SERVICE = "0000fe5d-0000-1000-8000-00805f9b34fb";
    private static final String ABSENT_CHARACTERISTIC = "0000bb01-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "00:11:22:33:44:01";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Devices in the order advertise created them, so a test can reach the connected device's
     * shadow.
     */
    private final List<BluetoothDevice> advertisers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // BLE support is declared on the package manager before any Setup runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @After
    public void tearDown() {
        if (CBluetooth.GetBluetoothState() != EBluetoothState.Invalid.val) {
            CBluetooth.Teardown();
        }
    }

    private void setUpWithRadioOn() {
        // Permissions, adapter state and enabled flag are all set before Setup runs, so Setup sees
        // an authorised radio that is on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        CBluetooth.Setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stateBroadcast(int state) {
        shadowOf(adapter).setState(state);
        // The intent carries no state extra, so the shadow's state and enabled flag are what the
        // plug-in can observe.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
    }

    /** An advertisement with manufacturer data of the company and service data of a 16-bit UUID. */
    private BluetoothDevice advertise(String address, int company, byte[] manufacturerData, int serviceUuid) {
        // Two advertising structures. Manufacturer data is length, type 0xff, the company id low
        // byte first, then the payload: 4 + n bytes. Service data is length 5, type 0x16, the UUID
        // low byte first, then two data bytes: 6 bytes. A 3-byte payload gives a 13-byte record
        // whose first length byte is 6.
        byte[] record = new byte[4 + manufacturerData.length + 6];
        int i = 0;
        // The length byte counts the type byte and both company bytes as well as the payload.
        record[i++] = (byte) (3 + manufacturerData.length);
        record[i++] = (byte) 0xff;
        record[i++] = (byte) company;
        record[i++] = (byte) (company >> 8);
        for (byte b : manufacturerData) {
            record[i++] = b;
        }
        record[i++] = 5;
        record[i++] = 0x16;
        record[i++] = (byte) serviceUuid;
        record[i++] = (byte) (serviceUuid >> 8);
        // Two service-data bytes after the UUID fill out the declared length of 5.
        record[i++] = 1;
        record[i] = 2;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        advertisers.add(device);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        // Iterates over a copy so a callback that starts or stops a scan cannot change the list
        // being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    @Test
    public void stateFollowsSetupPermissionsAndTheRadioUntilTeardown() {
        assertEquals(EBluetoothState.Invalid.val, CBluetooth.GetBluetoothState());
        // PreSetup returns false while the scan and connect permissions are missing.
        assertFalse(CBluetooth.PreSetup());
        CBluetooth.Setup();
        // Setup still runs without permissions and reports NotAuthorized; Teardown then resets the
        // plug-in for the next stage.
        assertEquals(EBluetoothState.NotAuthorized.val, CBluetooth.GetBluetoothState());
        CBluetooth.Teardown();

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(CBluetooth.PreSetup());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setEnabled(false);
        CBluetooth.Setup();
        assertEquals(EBluetoothState.NotAvailable.val, CBluetooth.GetBluetoothState());
        CBluetooth.SetupStateChangeCallback("BLE", "OnState");

        stateBroadcast(BluetoothAdapter.STATE_ON);
        assertEquals(EBluetoothState.Available.val, CBluetooth.GetBluetoothState());
        stateBroadcast(BluetoothAdapter.STATE_TURNING_OFF);
        // Unity gets one message per broadcast: 1 when the radio turns on and 2 when it starts
        // turning off.
        assertEquals(List.of("BLE.OnState(1)", "BLE.OnState(2)"), UnityMessages.all());

        CBluetooth.Teardown();
        stateBroadcast(BluetoothAdapter.STATE_ON);
        // After Teardown a broadcast adds no message, and the state is back to Invalid.
        assertEquals(2, UnityMessages.all().size());
        assertEquals(EBluetoothState.Invalid.val, CBluetooth.GetBluetoothState());
    }

    @Test
    public void scanReportsEachMatchingAdvertiserOnce() {
        setUpWithRadioOn();
        CBluetooth.RegisterScanInfo(COMPANY, SERVICE_DATA);
        CBluetooth.StartScan();

        advertise(ADDRESS, COMPANY, new byte[] {1, 2, 3}, SERVICE_DATA);
        // A discovery event is the event type, the address, and the manufacturer payload after the
        // company id in Base64.
        assertEquals(EEventType.DeviceDiscovered.val + "," + ADDRESS + ",AQID", CBluetooth.PopEvent());
        advertise(ADDRESS, COMPANY, new byte[] {1, 2, 3}, SERVICE_DATA);
        advertise("00:11:22:33:44:02", 0x0999, new byte[] {1}, SERVICE_DATA);
        advertise("00:11:22:33:44:03", COMPANY, new byte[] {1}, 0x180d);
        // Nothing new is queued: a repeat from a known address, another company id and another
        // service UUID are all ignored.
        assertNull(CBluetooth.PopEvent());

        // Removing the address from the discovered list lets the same device be reported again,
        // with its new payload.
        CBluetooth.RemoveDiscoveredDeviceFromInfoArray(ADDRESS);
        advertise(ADDRESS, COMPANY, new byte[] {4}, SERVICE_DATA);
        assertEquals(EEventType.DeviceDiscovered.val + "," + ADDRESS + ",BA==", CBluetooth.PopEvent());

        CBluetooth.EndScan();
        // EndScan removes the plug-in's callback from the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Scans, connects to the advertiser and discovers the registered service with two characteristics; a second registered service is absent. */
    private BluetoothGatt connectAndDiscover(BluetoothGattService service) {
        setUpWithRadioOn();
        CBluetooth.RegisterScanInfo(COMPANY, SERVICE_DATA);
        // RegisterService returns each service's index in registration order; events and writes
        // later address characteristics by these indexes.
        assertEquals(0, CBluetooth.RegisterService(SERVICE, new String[] {CONTROL_POINT, DATA}));
        assertEquals(1, CBluetooth.RegisterService(ABSENT_SERVICE, new String[] {ABSENT_CHARACTERISTIC}));
        CBluetooth.StartScan();
        BluetoothDevice device = advertise(ADDRESS, COMPANY, new byte[] {1}, SERVICE_DATA);
        CBluetooth.EndScan();
        assertEquals(EEventType.DeviceDiscovered.val + "," + ADDRESS + ",AQ==", CBluetooth.PopEvent());

        CBluetooth.ConnectToScannedDevice(ADDRESS);
        assertEquals(EConnectState.Connecting.val, CBluetooth.GetConnectState());
        assertEquals(ADDRESS, CBluetooth.GetDeviceAddress());
        // The shadow records the GATT the plug-in opened; the service is added there before the
        // connection completes so discovery can find it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // The state reaches Connected only after the shadow reports the connection and the looper
        // runs the callback.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(EConnectState.Connected.val, CBluetooth.GetConnectState());

        assertFalse(CBluetooth.IsDiscoveredService());
        // DiscoverService only starts discovery; IsDiscoveredService turns true once the callback
        // has run on the main looper.
        assertTrue(CBluetooth.DiscoverService());
        idle();
        // The second registered service is absent from the device, yet discovery still counts as
        // done.
        assertTrue(CBluetooth.IsDiscoveredService());
        return gatt;
    }

    private static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[] {CONTROL_POINT, DATA}) {
            // Each characteristic can notify, be read and be written without response, and carries
            // a CCCD so notifications can be enabled.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @Test
    public void connectsDiscoversAndDisconnects() {
        BluetoothGatt gatt = connectAndDiscover(service());
        BluetoothDevice device = advertisers.get(0);

        CBluetooth.Disconnect();
        // Disconnect reports Disconnecting at once and Disconnected only after the shadow's
        // callback; by then the GATT is closed and the discovery flag is cleared.
        assertEquals(EConnectState.Disconnecting.val, CBluetooth.GetConnectState());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(EConnectState.Disconnected.val, CBluetooth.GetConnectState());
        assertFalse(CBluetooth.IsDiscoveredService());
        assertTrue(shadowOf(gatt).isClosed());

        // Connecting by address needs no scan: the state goes to Connecting and the address is
        // kept.
        CBluetooth.ConnectWithIdentifier("00:11:22:33:44:09");
        assertEquals(EConnectState.Connecting.val, CBluetooth.GetConnectState());
        assertEquals("00:11:22:33:44:09", CBluetooth.GetDeviceAddress());
    }

    @Test
    public void gattNotificationsReadsWritesAndMtuGoThroughOneRequestAtATime() {
        BluetoothGattService service = service();
        BluetoothGatt gatt = connectAndDiscover(service);
        BluetoothGattCharacteristic controlPoint = service.getCharacteristic(UUID.fromString(CONTROL_POINT));
        BluetoothGattCharacteristic data = service.getCharacteristic(UUID.fromString(DATA));
        // Both enable calls fail at this point, and a failed request leaves the plug-in not busy.
        assertFalse(CBluetooth.SetCharacteristicNotifyEnable(true, 1, 0));
        assertFalse(CBluetooth.SetCharacteristicNotifyEnable_ControlPoint(true));
        assertFalse(CBluetooth.IsBusy());
        shadowOf(gatt).allowCharacteristicNotification(controlPoint);
        shadowOf(gatt).allowCharacteristicNotification(data);

        assertTrue(CBluetooth.SetCharacteristicNotifyEnable_ControlPoint(true));
        // The CCCD value is set as soon as the request is made. IsBusy turns false only after the
        // write callback runs on the looper, so the data request is made after idling.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, controlPoint.getDescriptor(UUID.fromString(CCCD)).getValue());
        idle();
        assertFalse(CBluetooth.IsBusy());
        assertTrue(CBluetooth.SetCharacteristicNotifyEnable_Data(true));
        idle();

        data.setValue(new byte[] {9, 8});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        // A notification event is the type, the service index, the characteristic index and the
        // value in Base64; DATA is characteristic 1 of service 0.
        assertEquals(EEventType.NotifyCharacteristicChanged.val + ",0,1,CQg=", CBluetooth.PopEvent());

        controlPoint.setValue(new byte[] {7});
        CBluetooth.ReadValueOfCharacteristic(SERVICE, CONTROL_POINT);
        idle();
        // A read result arrives as the same event type, with the control point at characteristic
        // index 0.
        assertEquals(EEventType.NotifyCharacteristicChanged.val + ",0,0,Bw==", CBluetooth.PopEvent());
        assertFalse(CBluetooth.IsBusy());

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        CBluetooth.WriteValueToCharacteristic(0, 1, new byte[] {4});
        // A write refused as busy does not leave the plug-in waiting for a callback that will not
        // come.
        assertFalse(CBluetooth.IsBusy());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        CBluetooth.WriteValueToCharacteristic(0, 1, new byte[] {5, 6});
        idle();
        // Writes are addressed by service and characteristic index, here DATA, and the shadow sees
        // the bytes unchanged.
        assertArrayEquals(new byte[] {5, 6}, shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(CBluetooth.IsBusy());

        CBluetooth.RequestMTU();
        idle();
        // An MTU request also clears the busy flag once its callback has run.
        assertFalse(CBluetooth.IsBusy());

        CBluetooth.Teardown();
        // Teardown also closes the open GATT.
        assertTrue(shadowOf(gatt).isClosed());
    }
}
