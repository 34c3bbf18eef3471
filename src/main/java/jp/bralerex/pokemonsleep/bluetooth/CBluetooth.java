/*
 * A static front end over one shared CBluetoothCentralManager that scans for BLE devices,
 * connects, discovers registered services and reads, writes or subscribes to characteristics.
 * Results come back as comma-separated strings on an event queue that the caller drains with
 * PopEvent. Setup must run first because it creates the service list, the queue and the manager.
 * After Teardown, GetBluetoothState and IsDiscoveredService report Invalid and false, but calls
 * that use the manager directly throw NullPointerException. Services are registered in advance and
 * addressed later by registration index, and characteristics by their index within a service.
 */
package jp.bralerex.pokemonsleep.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class CBluetooth {
    /**
     * Null before Setup and after Teardown.
     */
    private static CBluetoothCentralManager s_CentralManager;
    /**
     * Key used to look up manufacturer-specific data in each scan record; 0 until RegisterScanInfo
     * sets it.
     */
    private static int s_CompanyId;
    /**
     * Devices accepted during the current scan. Null until StartScan runs and again after
     * ClearDiscoveredDeviceInfo.
     */
    private static ArrayList<CBluetoothDiscoveredDeviceInfo> s_DiscoveredDeviceInfoArray;
    /**
     * Each entry is "type,arg1,arg2,..." as built by PushEvent; pushes and polls lock on this
     * queue itself.
     */
    private static Queue<String> s_EventQueue;
    /**
     * A service's position in this list is the serviceIndex used by the other methods.
     */
    private static ArrayList<CBluetoothServiceInfo> s_ServiceInfoArray;
    /**
     * Formatted as at least two lowercase hex digits and matched as a substring of advertised
     * service-data UUIDs.
     */
    private static int s_AdvertiseServiceDataUUID = 0;
    public static boolean PreSetup() {
        return CBluetoothCentralManager.PreSetup();
    }

    public static void Setup() {
        s_ServiceInfoArray = new ArrayList<>();
        s_EventQueue = new ArrayDeque<>(32);
        s_CentralManager = new CBluetoothCentralManager();
        s_CentralManager.Setup();
    }

    public static void Teardown() {
        s_CentralManager.Teardown();
        s_CentralManager = null;
    }

    /**
     * The scan callback reads these fields for every result, so they should be set before
     * StartScan.
     */
    public static void RegisterScanInfo(int companyId, int advertiseServiceDataUUID) {
        s_CompanyId = companyId;
        s_AdvertiseServiceDataUUID = advertiseServiceDataUUID;
    }

    /**
     * Duplicates are not checked, so registering the same UUID twice yields two indices, for
     * example 0 then 1.
     */
    public static int RegisterService(String serviceUUID, String[] characteristicUUIDArray) {
         CBluetoothServiceInfo serviceInfo = new CBluetoothServiceInfo(serviceUUID, characteristicUUIDArray);
        s_ServiceInfoArray.add(serviceInfo);
        return s_ServiceInfoArray.size() - 1;
    }

    private static CBluetoothServiceInfo GetServiceInfo(int serviceIndex) {
        return s_ServiceInfoArray.get(serviceIndex);
    }

    /**
     * Answers Invalid when there is no manager, so it can be called before Setup or after
     * Teardown.
     */
    public static int GetBluetoothState() {
        if (s_CentralManager == null) {
            return EBluetoothState.Invalid.val;
        }
        return s_CentralManager.GetBluetoothState().val;
    }

    public static void StartScan() {
        // Every scan starts with an empty list, so devices seen in an earlier scan are reported
        // again.
        s_DiscoveredDeviceInfoArray = new ArrayList<>(32);
        s_CentralManager.StartScan(new CBluetoothCentralManager.IDiscoverDeviceCallback() {
            @Override
            public void OnDeviceDiscovered(ScanResult result) {
                BluetoothDevice device = result.getDevice();
                byte[] manufactureData = result.getScanRecord().getManufacturerSpecificData(CBluetooth.s_CompanyId);
                String address = device.getAddress();
                Map<ParcelUuid, byte[]> datas = result.getScanRecord().getServiceData();
                boolean isUUID = false;
                // For example, 0x1a gives "1a", which matches any UUID whose lowercase text
                // contains "1a" anywhere.
                String hexStr = String.format("%02x", CBluetooth.s_AdvertiseServiceDataUUID);
                Iterator<ParcelUuid> iterator = datas.keySet().iterator();
                // Stops at the first matching key, so isUUID stays true only when some key
                // matched; with no service data it stays false.
                while (true) {
                    if (iterator.hasNext()) {
                        ParcelUuid key = iterator.next();
                        UUID uuid = key.getUuid();
                        isUUID = uuid.toString().contains(hexStr);
                        if (isUUID) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // A device is accepted only if it has data for the company id and also a matching
                // service-data UUID.
                if (manufactureData == null || isUUID == false) {
                    return;
                }
                // Linear search by address; i ends equal to arraySize when the address is not yet
                // listed.
                int i = 0;
                int arraySize = CBluetooth.s_DiscoveredDeviceInfoArray.size();
                while (i < arraySize) {
                    CBluetoothDiscoveredDeviceInfo info = CBluetooth.s_DiscoveredDeviceInfoArray.get(i);
                    if (!info.CompareIdentifier(address)) {
                        i++;
                    } else {
                        break;
                    }
                }
                CBluetoothDiscoveredDeviceInfo deviceInfo = new CBluetoothDiscoveredDeviceInfo(address, device);
                // Only a new address is stored and reported, so each device raises one
                // DeviceDiscovered event per scan.
                if (i == arraySize) {
                    CBluetooth.s_DiscoveredDeviceInfoArray.add(deviceInfo);
                    // The output has no line breaks and no commas, so it cannot split the
                    // comma-separated event.
                    String manufactureDataStr = Base64.encodeToString(manufactureData, Base64.NO_WRAP);
                    // Produces an event such as "<type>,AA:BB:CC:DD:EE:FF,<base64>".
                    CBluetooth.PushEvent(EEventType.DeviceDiscovered, new String[]{address, manufactureDataStr});
                }
            }
        });
    }

    /**
     * Finds the first entry with this identifier. The index becomes -1 when none matches, and then
     * nothing is removed. A removed device is reported again if it advertises later in the same
     * scan.
     */
    public static void RemoveDiscoveredDeviceFromInfoArray(String identifier) {
        int index = 0;
        Iterator<CBluetoothDiscoveredDeviceInfo> iterator = s_DiscoveredDeviceInfoArray.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            }
            CBluetoothDiscoveredDeviceInfo info = iterator.next();
            if (info.CompareIdentifier(identifier)) {
                break;
            }
            index++;
        }
        if (index != -1) {
            s_DiscoveredDeviceInfoArray.remove(index);
        }
    }

    public static void EndScan() {
        s_CentralManager.EndScan();
    }

    public static void ClearDiscoveredDeviceInfo() {
        // After this, RemoveDiscoveredDeviceFromInfoArray and ConnectToScannedDevice need
        // StartScan again, because they iterate the list.
        s_DiscoveredDeviceInfoArray = null;
    }

    /**
     * Only devices from the current scan list can be connected; an unknown identifier returns
     * without doing anything.
     */
    public static void ConnectToScannedDevice(String identifier) {
        Iterator<CBluetoothDiscoveredDeviceInfo> iterator = s_DiscoveredDeviceInfoArray.iterator();
        while (true) {
            if (iterator.hasNext()) {
                CBluetoothDiscoveredDeviceInfo info = iterator.next();
                if (info.CompareIdentifier(identifier)) {
                    s_CentralManager.ConnectToScannedDevice(info.GetDevice(), null);
                    return;
                }
            } else {
                return;
            }
        }
    }

    public static void ConnectWithIdentifier(String identifier) {
        s_CentralManager.ConnectWithIdentifier(identifier, null);
    }

    public static void Disconnect() {
        s_CentralManager.Disconnect();
    }

    public static int GetConnectState() {
        return s_CentralManager.GetConnectState().val;
    }

    /**
     * UUIDs are passed in registration order; with no registered services the array is empty.
     */
    public static boolean DiscoverService() {
        UUID[] uuids = new UUID[s_ServiceInfoArray.size()];
        for (int i = 0; i < s_ServiceInfoArray.size(); i++) {
            uuids[i] = s_ServiceInfoArray.get(i).GetServiceUUID();
        }
        return s_CentralManager.DiscoverService(uuids);
    }

    public static boolean IsDiscoveredService() {
        if (s_CentralManager == null) {
            return false;
        }
        return s_CentralManager.IsDiscoveredService();
    }

    public static boolean IsBusy() {
        return s_CentralManager.IsProcessing();
    }

    /**
     * Builds "<type>" followed by ",argument" for each argument, so an argument must not contain a
     * comma or it would split into extra fields.
     */
    private static void PushEvent(EEventType eventType, String[] arguments) {
        StringBuilder builder = new StringBuilder();
        builder.append(eventType.val);
        for (String argument : arguments) {
            builder.append(',');
            builder.append(argument);
        }
        synchronized (s_EventQueue) {
            s_EventQueue.add(builder.toString());
        }
    }

    /**
     * Returns null when Setup has not run or the queue is empty.
     */
    public static String PopEvent() {
        String event;
        if (s_EventQueue == null) {
            return null;
        }
        synchronized (s_EventQueue) {
            event = s_EventQueue.poll();
        }
        return event;
    }

    public static String GetDeviceAddress() {
        return s_CentralManager.GetBluetoothAddress();
    }

    /**
     * Uses service index 0, characteristic index 0.
     */
    public static boolean SetCharacteristicNotifyEnable_ControlPoint(boolean enable) {
        return SetCharacteristicNotifyEnable(enable, 0, 0);
    }

    /**
     * Uses service index 0, characteristic index 1.
     */
    public static boolean SetCharacteristicNotifyEnable_Data(boolean enable) {
        return SetCharacteristicNotifyEnable(enable, 0, 1);
    }

    /**
     * Indices select the UUID to subscribe to. The callback then maps each notified UUID back to
     * indices, so the event names where the data came from rather than what was subscribed.
     */
    public static boolean SetCharacteristicNotifyEnable(boolean enable, int serviceIndex, int characteristicIndex) {
        CBluetoothServiceInfo serviceInfo = s_ServiceInfoArray.get(serviceIndex);
        UUID uuid = serviceInfo.GetCharacteristicUUID(characteristicIndex);
        return s_CentralManager.SetCharacteristicNotifyEnable(enable, uuid, new CBluetoothCentralManager.INotifyCharacteristicUpdateCallback() {
            @Override
            public void OnNotifyCharacteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    builder.append(String.format("%02x ", data[i]));
                    if (i % 32 == 31) {
                        builder.append("\n");
                    }
                }
                // Services and characteristics are searched in registration order, so a UUID
                // registered under two services always reports the earlier one. Notifications for
                // unregistered UUIDs push no event.
                UUID notifiedUUID = characteristic.getUuid();
                boolean isFind = false;
                int sSize = CBluetooth.s_ServiceInfoArray.size();
                for (int sIndex = 0; sIndex < sSize; sIndex++) {
                    CBluetoothServiceInfo info = CBluetooth.s_ServiceInfoArray.get(sIndex);
                    UUID[] characteristicArray = info.GetCharacteristicUUIDs();
                    int cSize = characteristicArray.length;
                    int cIndex = 0;
                    while (true) {
                        if (cIndex < cSize) {
                            UUID characteristicUUID = characteristicArray[cIndex];
                            if (!notifiedUUID.equals(characteristicUUID)) {
                                cIndex++;
                            } else {
                                String serviceIndexStr = Integer.toString(sIndex);
                                String characteristicIndexStr = Integer.toString(cIndex);
                                String notifyDataStr = Base64.encodeToString(data, Base64.NO_WRAP);
                                // For example, service 0 and characteristic 1 give
                                // "<type>,0,1,<base64 payload>".
                                CBluetooth.PushEvent(EEventType.NotifyCharacteristicChanged, new String[]{serviceIndexStr, characteristicIndexStr, notifyDataStr});
                                isFind = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Ends the outer service loop after the first match.
                    if (isFind) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * A serviceIndex outside the registered range throws IndexOutOfBoundsException from the list
     * lookup.
     */
    public static void WriteValueToCharacteristic(int serviceIndex, int characteristicIndex, byte[] data) {
        CBluetoothServiceInfo serviceInfo = GetServiceInfo(serviceIndex);
        s_CentralManager.WriteValue(data, serviceInfo.GetCharacteristicUUID(characteristicIndex));
    }

    public static void ReadValueOfCharacteristic(String serviceUUID, String characteristicUUID) {
        // Only the characteristic UUID is passed on. Malformed text throws
        // IllegalArgumentException from UUID.fromString.
        UUID uuid = UUID.fromString(characteristicUUID);
        s_CentralManager.ReadValue(uuid);
    }

    public static void RequestMTU() {
        s_CentralManager.RequestMTU();
    }

    public static void SetupStateChangeCallback(String successCallback, String failedCallback) {
        s_CentralManager.SetupStateChangeCallback(successCallback, failedCallback);
    }
}
