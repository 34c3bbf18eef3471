package jp.bralerex.pokemonsleep.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps Android BLE central work for Unity: Setup, scanning, one GATT connection, service
 * discovery, and one GATT request at a time guarded by the busy flag.
 */
public class CBluetoothCentralManager {
	//[Constant]
	/**Descriptor Configure UUID.*/
	private static final UUID CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	//[Data Model]
	/**Class for Discovered Device Information.*/
	public class CDiscoveredDeviceInfo {
		//[Data Model]
		/**Reported Device.*/
		public BluetoothDevice device;
		/**Reported Advertisement.*/
		public ScanRecord record;
		/**Contructor.*/
		public CDiscoveredDeviceInfo(BluetoothDevice _device, ScanRecord _advertisement) {
			// Non-static inner class, so each instance holds a reference to its manager.
			device = _device;
			record = _advertisement;
		}
	}
	/**Bluetooth Manager.*/
	private BluetoothManager m_BleManager = null;
	/**Bluetooth Adapter.*/
	private BluetoothAdapter m_BleAdapter = null;
	/**Flag that indicate if this device is Bluetooth available or not.*/
	private EBluetoothState m_BluetoothState = EBluetoothState.Invalid;


	/**Connect State.*/
	private EConnectState m_ConnectState = EConnectState.Disconnected;
	/**Discover Device Callback.*/
	private IDiscoverDeviceCallback m_DiscoverDeviceCallback = null;

	/**Gatt.*/
	private BluetoothGatt m_Gatt = null;
	/**Connect Device Callback.*/
	private IConnectDeviceCallback m_ConnectDeviceCallback = null;
	/**Discovered Services.*/
	private BluetoothGattService[] m_DiscoveredServices = null;
	/**Target Service's UUIDs.*/
	private UUID[] m_TargetServiceUUIDs = null;
	/**Notify Value Callback.*/
	private INotifyCharacteristicUpdateCallback m_NotifyCharacteristicUpdateCallback = null;
	/**Flag to represent this device is prosessing or not.*/
	private boolean m_IsProcessing = false;
	/**Current connected Bluetooth Device.*/
	private BluetoothDevice m_ConnectedDevice = null;
	/**Flag that MTU was changed.*/
	private boolean m_didMTUChanged = false;

	/**Callback Go name.*/
	private String m_StateChangeCallbackGOName = null;
	/**Callback method name.*/
	private String m_StateChangeCallbackMethodName = null;

	//[Event Callback]
	/**Scan Callback.*/
	private final ScanCallback m_ScanCallback = new ScanCallback() {
		/**Notified scan result adverisement.*/
		@Override
		public void onScanResult(int _intCallbackType, ScanResult _result) {
			super.onScanResult(_intCallbackType, _result);

			//Report scan result if user set the callback.
			if(m_DiscoverDeviceCallback != null) {
				// StartScan passes no filter, so every advertiser is reported to the callback set
				// by the latest StartScan.
				m_DiscoverDeviceCallback.OnDeviceDiscovered(_result);
			}
		}
		/**Notified batched scan result advertisements.*/
		@Override
		public void onBatchScanResults(List<ScanResult> _results) {
			super.onBatchScanResults(_results);

			//Report scan result if user set the callback.
			if(m_DiscoverDeviceCallback != null) {
				// Batched results go one by one through the same callback, so the receiver cannot
				// tell them from single results.
				for (ScanResult result : _results) {
					m_DiscoverDeviceCallback.OnDeviceDiscovered(result);
				}
			}
		}
		/**Failed scan advertisement.*/
		@Override
		public void onScanFailed(int _intErrorCode) {
			super.onScanFailed(_intErrorCode);
		}
	};

	/**BluetoothGatt response callback.*/
	private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {
		/**Called when the connection state is changed.*/
		@Override
		public void onConnectionStateChange(BluetoothGatt _gatt, int _intStatus, int _intNewState) {
			// Callbacks from any GATT other than the current m_Gatt are dropped, including ones
			// from a closed or replaced connection.
			if(_gatt != m_Gatt) {
				return;
			}

			//Check the new value.
			if(_intNewState == BluetoothProfile.STATE_CONNECTED) {
				//If connected.
				if(m_ConnectState == EConnectState.Connecting) {
					//If current state is Connecting.
					m_ConnectState = EConnectState.Connected;

					//Call callback if user set it.
					if(m_ConnectDeviceCallback != null) {
						// Only Connecting is promoted, so a connect that arrives after
						// Disconnect() switched to Disconnecting raises no OnConnect.
						m_ConnectDeviceCallback.OnConnect();
					}
				}
			}
			else if(_intNewState == BluetoothProfile.STATE_DISCONNECTED) {
				//If disconnected.
				if(m_ConnectState == EConnectState.Connecting || m_ConnectState == EConnectState.Connected || m_ConnectState == EConnectState.Disconnecting) {
					//Close GATT.
					m_Gatt.close();
					// Nulling m_Gatt makes later callbacks from the closed object fail the
					// identity check above.
					m_Gatt = null;

					//Change state and clear connect device.
					m_ConnectState = EConnectState.Disconnected;
					// Per-connection state is reset: RequestMTU asks again on the next connection,
					// and a pending busy flag cannot block the next session.
					m_DiscoveredServices = null;
					m_didMTUChanged = false;
					ClearProcessing();

					//Call callback if user set it.
					if(m_ConnectDeviceCallback != null) {
						m_ConnectDeviceCallback.OnDisconnect();
					}
				}
			}
		}

		/**Called when requested service and characteristic discover is found.*/
		@Override
		public void onServicesDiscovered(BluetoothGatt _gatt, int _intStatus) {
			//If request success.
			if (_gatt == m_Gatt && _intStatus == BluetoothGatt.GATT_SUCCESS) {
				for(BluetoothGattService service : m_Gatt.getServices()) {

				}

				//Store target service and characteristic.
				m_DiscoveredServices = new BluetoothGattService[m_TargetServiceUUIDs.length];

				//Get all target service.
				for(int index=0; index<m_TargetServiceUUIDs.length; index++) {
					// Slots match m_TargetServiceUUIDs by index; a service the peripheral lacks
					// leaves null in its slot.
					BluetoothGattService targetService = null;

					//Get service.
					targetService = m_Gatt.getService(m_TargetServiceUUIDs[index]);

					//Set service.
					m_DiscoveredServices[index] = targetService;
				}
			}
		}

		/**Wrote the value to descriptor.*/
		@Override
		public void onDescriptorWrite(BluetoothGatt _gatt, BluetoothGattDescriptor _descriptor, int _status) {
			//Ignore other GATT.
			if(_gatt != m_Gatt) {
				return;
			}

			// Ends the busy state started by SetCharacteristicNotifyEnable.
			ClearProcessing();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic, int _status) {
			//Ignore other GATT.
			if(_gatt != m_Gatt) {
				return;
			}

			// Ends the busy state started by WriteValue.
			ClearProcessing();
		}

		/**Characteristic value was updated.*/
		@Override
		public void onCharacteristicChanged(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic) {
			//Call callback if user set the callback.
			if(m_NotifyCharacteristicUpdateCallback != null) {
				// Notifications go to the callback stored by the last
				// SetCharacteristicNotifyEnable.
				m_NotifyCharacteristicUpdateCallback.OnNotifyCharacteristicUpdate(_gatt, _characteristic);
			}
		}

		/**Read value for characteristic.*/
		@Override
		public void onCharacteristicRead(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic, int _status) {
			super.onCharacteristicRead(_gatt, _characteristic, _status);

			//Call callback if user set the callback.
			if(m_NotifyCharacteristicUpdateCallback != null) {
				// Read results share the notification callback, so it cannot tell a read from a
				// notification. With no callback set, the value is dropped.
				m_NotifyCharacteristicUpdateCallback.OnNotifyCharacteristicUpdate(_gatt, _characteristic);
			}

			ClearProcessing();
		}

		/**Called when MTU was changed.*/
		@Override
		public void onMtuChanged (BluetoothGatt _gatt, int _intMtu, int _intStatus) {
			super.onMtuChanged(_gatt, _intMtu, _intStatus);

			// Marks the MTU as done for this connection, so RequestMTU does nothing until
			// disconnect.
			m_didMTUChanged = true;
			ClearProcessing();
		}
	};

	/**When Bluetooth State was changed notify by this callback.*/
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		/**Receive the message of bluetooth state.*/
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			//Check if action is Bluetooth state change.
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				EBluetoothState bluetoothState = EBluetoothState.Available;

				// State is read from the adapter, not the intent. m_BleAdapter is non-null here
				// because the receiver is registered only after Setup obtains it.
				int intState = m_BleAdapter.getState();

				// Turning off counts as not available at once, and turning on as already
				// available. Any other value keeps the default Available.
				if(intState == BluetoothAdapter.STATE_TURNING_OFF || intState == BluetoothAdapter.STATE_OFF || intState == BluetoothAdapter.ERROR) {
					bluetoothState = EBluetoothState.NotAvailable;
				}
				else if(intState == BluetoothAdapter.STATE_TURNING_ON || intState == BluetoothAdapter.STATE_ON) {
					bluetoothState = EBluetoothState.Available;
				}

				if(m_StateChangeCallbackGOName != null && m_StateChangeCallbackMethodName != null) {
					// Sent only once SetupStateChangeCallback has given both names. The payload is
					// the state's val as a decimal string.
					UnityPlayer.UnitySendMessage(m_StateChangeCallbackGOName, m_StateChangeCallbackMethodName, String.valueOf(bluetoothState.val));
				}
			}
		}
	};

	//[Setup]
	/**Ask neccessary permissions.*/
	public static boolean PreSetup() {
		//Check the api version.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			//If over android 11.
			ArrayList<EBluetoothDangerousPermission> permissions = new ArrayList<EBluetoothDangerousPermission>();
			// API 31 and above need the runtime scan and connect permissions. Lower levels use
			// fine location for BLE scanning instead.
			permissions.add(EBluetoothDangerousPermission.BLUETOOTH_SCAN_PERMISSION);
			permissions.add(EBluetoothDangerousPermission.BLUETOOTH_CONNECT_PERMISSION);

			// Returns true without showing a request when both are already granted. Otherwise it
			// asks only for the missing ones.
			boolean result = CheckPermissions(permissions);

			return result;
		}
		else {
			//If API level is lower than 31.
			boolean res = CheckPermission(EBluetoothDangerousPermission.ACCESS_FINE_LOCATION);
			return res;
		}
	}

	/**Setup Bluetooth Manager.*/
	public void Setup() {
		// Checks run in order. The first failure fixes m_BluetoothState and returns, leaving
		// m_BleAdapter null and the receiver unregistered.
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		//Check the bluetooth available.
		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			//If Bluetooth LE is not supported, change state and finish Initialization.
			m_BluetoothState = EBluetoothState.NotSupported;
			return;
		}

		//Check the api version.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			//If over android 11.
			boolean res = CheckPermission(EBluetoothDangerousPermission.BLUETOOTH_SCAN_PERMISSION);
			//If return is false.
			if(res == false) {
				m_BluetoothState = EBluetoothState.NotAuthorized;
				return;
			}

			boolean res2 = CheckPermission(EBluetoothDangerousPermission.BLUETOOTH_CONNECT_PERMISSION);
			//If returned is false.
			if (res2 == false) {
				m_BluetoothState = EBluetoothState.NotAuthorized;
				return;
			}
		}
		else {
			//If API level is lower than 31.
			boolean res = CheckPermission(EBluetoothDangerousPermission.ACCESS_FINE_LOCATION);
			//If returned is false.
			if(res == false) {
				m_BluetoothState = EBluetoothState.NotAuthorized;
				return;
			}

			//Check the location mode is enabled.
			try {
				//Check location mode.
				int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				// Below API 31, scan results also depend on the system location setting, so its
				// being off is reported apart from a missing permission.
				if(locationMode == Settings.Secure.LOCATION_MODE_OFF) {
					m_BluetoothState = EBluetoothState.NotEnableLocationMode;
					return;
				}
			}
			catch(Settings.SettingNotFoundException _ex) {
				//Somewhing wrong has occurred.
				m_BluetoothState = EBluetoothState.FatalError;
				return;
			}
		}

		//Get Bluetooth Manager and adapter.
		m_BleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		m_BleAdapter = m_BleManager.getAdapter();

		//If Bluetooth adapter is null, then return.
		if(m_BleAdapter == null) {
			//if device does not supported Bluetooth Adapter.
			m_BluetoothState = EBluetoothState.NotSupported;
			return;
		}

		// Available is set only after the adapter exists; GetBluetoothState and the receiver rely
		// on that.
		m_BluetoothState = EBluetoothState.Available;

		//Regist Bluetooth State change callback.
		UnityPlayer.currentActivity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**Teardown Bluetooth Manager.*/
	public void Teardown() {
		// The receiver is registered only when Setup got as far as the adapter.
		if(m_BleAdapter != null) {
			UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
		}
		if(m_Gatt != null) {
			m_Gatt.close();
			m_Gatt = null;
		}
	}

	//[Operation]
	/**Return Bluetooth State.*/
	public EBluetoothState GetBluetoothState() {
		//Permission error or No Bluetooth.
		if(m_BluetoothState != EBluetoothState.Available) {
			// Any Setup failure is returned as is, so the adapter, which is null then, is never
			// touched.
			return m_BluetoothState;
		}

		//Check if Bluetooth is enabled.
		if(m_BleAdapter.isEnabled() == false) {
			// Setup succeeded but the radio is currently off.
			return EBluetoothState.NotAvailable;
		}

		return EBluetoothState.Available;
	}

	/**Start scan deivce.*/
	public void StartScan(IDiscoverDeviceCallback _callback) {
		//Store callback.
		m_DiscoverDeviceCallback = _callback;

		//Set scan mode.
		ScanSettings.Builder builder = new ScanSettings.Builder();
		// Low-power mode trades scan rate for battery.
		builder = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

		//Start scan device.
		m_BleAdapter.getBluetoothLeScanner().startScan(null, builder.build(), m_ScanCallback);
	}

	/**Stop scan device.*/
	public void EndScan() {
		// Must pass the same callback object that started the scan.
		m_BleAdapter.getBluetoothLeScanner().stopScan(m_ScanCallback);
	}

	/**Try to connect specified device.*/
	public void ConnectToScannedDevice(BluetoothDevice _device, IConnectDeviceCallback _callback) {
		//Store callback.
		m_ConnectDeviceCallback = _callback;

		//Store connect state.
		m_ConnectState = EConnectState.Connecting;
		// Cleared so IsDiscoveredService stays false until this connection's discovery succeeds.
		m_DiscoveredServices = null;

		// Kept after disconnect, so GetBluetoothAddress keeps reporting this device. connectGatt
		// uses autoConnect false, a direct connection attempt.
		m_ConnectedDevice = _device;

		// An earlier connection is closed, so its client slot is not left held.
		if(m_Gatt != null) {
			m_Gatt.close();
		}

		//Connect with acquired GATT.
		m_Gatt = _device.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, m_GattCallback);
	}

	/**Try to connect with identifier.*/
	public void ConnectWithIdentifier(String _uuid, IConnectDeviceCallback _callback) {
		//Store callback.
		m_ConnectDeviceCallback = _callback;

		//Store connect state.
		m_ConnectState = EConnectState.Connecting;
		m_DiscoveredServices = null;

		// The string is used as a hardware address; getRemoteDevice throws
		// IllegalArgumentException if it is not a valid one.
		m_ConnectedDevice = m_BleAdapter.getRemoteDevice(_uuid);

		if(m_Gatt != null) {
			m_Gatt.close();
		}

		//Connect with acquired GATT.
		m_Gatt = m_ConnectedDevice.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, m_GattCallback);
	}

	/**Return Bluetooth address of the connected device.*/
	public String GetBluetoothAddress() {
		if(m_ConnectedDevice == null) {
			return null;
		}

		return m_ConnectedDevice.getAddress();
	}

	/**Disconnect to current connected device.*/
	public void Disconnect() {
		//If no device connected just return.
		if(m_ConnectState != EConnectState.Connected && m_ConnectState != EConnectState.Connecting) {
			// Already Disconnecting or Disconnected, so a repeated call does nothing.
			return;
		}

		//Store connect state.
		m_ConnectState = EConnectState.Disconnecting;

		// Cleanup and OnDisconnect happen when onConnectionStateChange reports STATE_DISCONNECTED,
		// not here.
		m_Gatt.disconnect();
	}

	/**Return conenct state.*/
	public EConnectState GetConnectState() {
		return m_ConnectState;
	}

	/**Discover target service and characteristic.*/
	public boolean DiscoverService(UUID[] _serviceUUIDs) {
		//If current state is not connected, then return.
		EConnectState state = GetConnectState();
		if(state != EConnectState.Connected) {
			return false;
		}

		//Store service infos.
		m_TargetServiceUUIDs = _serviceUUIDs;

		//Discover services and characteristics.
		m_Gatt.discoverServices();

		// The target UUIDs are stored before the request because onServicesDiscovered reads them.
		// True only means discovery was requested; poll IsDiscoveredService for the result.
		return true;
	}

	/**Return if the target services were discovered or not.*/
	public boolean IsDiscoveredService() {
		// After a failed discovery the array stays null, so this keeps returning false.
		if(m_DiscoveredServices == null) {
			return false;
		}

		// Non-null means discovery succeeded, not that every target service was found.
		return true;
	}

	/**Return processing state.*/
	public boolean IsProcessing() {
		// One GATT request at a time: the flag is set before a request and cleared by its callback
		// or by disconnect.
		return m_IsProcessing;
	}

	/**Set flag that this device is processing.*/
	private void SetProcessing() {
		m_IsProcessing = true;
	}

	/**Clear flag processing.*/
	private void ClearProcessing() {
		m_IsProcessing = false;
	}

	/**Enable callback that is called when target characteristic was notified.*/
	public boolean SetCharacteristicNotifyEnable(boolean _enable, UUID _characteristicUUID, INotifyCharacteristicUpdateCallback _callback) {
		//If didn't discover target service, return false.
		if(!IsDiscoveredService()) {
			return false;
		}

		if(IsProcessing()) {
			return false;
		}

		//Find target characteristic.
		BluetoothGattCharacteristic target = null;
		// Services are searched in target order, and the first service holding the UUID wins.
		for (BluetoothGattService service : m_DiscoveredServices) {
			// A target service the peripheral lacks left its slot null.
			if (service == null) {
				continue;
			}
			target = service.getCharacteristic(_characteristicUUID);

			if (target != null) {
				break;
			}
		}

		//If characteristic is null, return.
		if(target == null) {
			return false;
		}

		//If characteristic don't have notify, return.
		if((target.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
			// Only the notify property is accepted; indicate-only characteristics are rejected.
			return false;
		}

		//Get descriptor.
		BluetoothGattDescriptor descriptor = target.getDescriptor(CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);
		//If descriptor is null, return.
		if(descriptor == null) {
			return false;
		}

		//Set this device to processing.
		SetProcessing();

		// Stored before the request and replaced even when disabling. The same callback also
		// receives read results.
		m_NotifyCharacteristicUpdateCallback = _callback;

		//Set notify.
		boolean res = m_Gatt.setCharacteristicNotification(target, _enable);
		//If set notify failed.
		if(res == false) {
			ClearProcessing();
			return false;
		}

		//Set descriptor value to characteristic enable notify.
		descriptor.setValue(_enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		//Write descriptor.
		res = m_Gatt.writeDescriptor(descriptor);
		// No callback follows a write that did not start, so the busy flag is cleared here.
		if(res == false) {
			ClearProcessing();
		}

		// setCharacteristicNotification only routes updates locally, while the descriptor write
		// tells the peripheral. onDescriptorWrite then clears the busy flag.
		return res;
	}

	/**Write value to server.*/
	public boolean WriteValue(byte[] _value, UUID _characteristicUUID) {
		//If didn't discover target service, return false.
		if(!IsDiscoveredService()) {
			return false;
		}

		if(IsProcessing()) {
			return false;
		}

		//Find target characteristic.
		BluetoothGattCharacteristic target = null;
		for (BluetoothGattService service : m_DiscoveredServices) {
			if (service == null) {
				continue;
			}
			target = service.getCharacteristic(_characteristicUUID);

			if (target != null) {
				break;
			}
		}

		//If characteristic is null, return.
		if(target == null) {
			return false;
		}

		//Write value to characteristic.
		target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		// Write without response; onCharacteristicWrite clears the busy flag.
		target.setValue(_value);

		//Update flag.
		SetProcessing();

		//Write value.
		boolean res = m_Gatt.writeCharacteristic(target);
		// No callback follows a write that did not start, so the busy flag is cleared here.
		if(res == false) {
			ClearProcessing();
		}

		return res;
	}

	/**Read value.*/
	public boolean ReadValue(UUID _characteristicUUID) {
		//If didn't discover target service, return false.
		if(!IsDiscoveredService()) {
			return false;
		}

		if(IsProcessing()) {
			return false;
		}

		//Find target characteristic.
		BluetoothGattCharacteristic target = null;
		// Same first-match search. The value arrives through the notification callback, not
		// through this method.
		for (BluetoothGattService service : m_DiscoveredServices) {
			if (service == null) {
				continue;
			}
			target = service.getCharacteristic(_characteristicUUID);

			if (target != null) {
				break;
			}
		}

		//If characteristic is null, return.
		if(target == null) {
			return false;
		}

		//Update flag.
		SetProcessing();

		//Read value.
		boolean res = m_Gatt.readCharacteristic(target);
		if(res == false) {
			ClearProcessing();
		}

		return res;
	}

	/**Check if client has permission of the given group of permission.*/
	private static boolean CheckPermissions(ArrayList<EBluetoothDangerousPermission> _permissions) {
		// Outside a binder call, these return this process's own pid and uid, so the app's own
		// grants are checked.
		Context usedContext = UnityPlayer.currentActivity.getApplicationContext();
		//get pid.
		int pid = Binder.getCallingPid();
		//get user id.
		int uid = Binder.getCallingUid();

		ArrayList<String> needPermissions = new ArrayList<String>();

		//Check all the permissions.
		for(EBluetoothDangerousPermission permission : _permissions) {
			//Check permssion.
			int res = usedContext.checkPermission(permission.permission, pid, uid);
			//If have not permission.
			if(res != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(permission.permission);
			}
		}

		//check dangerous permissions.
		String[] permissionsArray = new String[needPermissions.size()];
		permissionsArray = needPermissions.toArray(permissionsArray);

		//Check the array.
		if(needPermissions.size() == 0) {
			// Nothing is missing, so return without showing a permission request.
			return true;
		}

		//request permission.
		UnityPlayer.currentActivity.requestPermissions(permissionsArray, 0);

		//Check the permission at last.
		for(String perm : needPermissions) {
			int res = usedContext.checkPermission(perm, pid, uid);
			if(res != PackageManager.PERMISSION_GRANTED) {
				//If at least one of permission was not granted, return false.
				return false;
			}
		}

		return true;
	}

	/**Check if client has permission specified.*/
	private static boolean CheckPermission(EBluetoothDangerousPermission _permission) {
		Context usedContext = UnityPlayer.currentActivity.getApplicationContext();
		//get pid.
		int pid = Binder.getCallingPid();
		//get user id.
		int uid = Binder.getCallingUid();

		//Check
		int permissionRes = usedContext.checkPermission(_permission.permission, pid, uid);

		//Determine if permission has granted or not.
		if(permissionRes != PackageManager.PERMISSION_GRANTED) {
			UnityPlayer.currentActivity.requestPermissions(new String[]{_permission.permission}, 0);
			int permissionRes2 = usedContext.checkPermission(_permission.permission, pid, uid);
			if(permissionRes2 == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Asks at most once per connection; the flag resets on disconnect. onMtuChanged clears the
	 * busy flag set here.
	 */
	public void RequestMTU() {
		//If already set mtu, or not connected, or another request is busy, then return.
		if(m_didMTUChanged == true || m_Gatt == null || IsProcessing()) {
			return;
		}

		SetProcessing();

		//Set mtu.
		if(m_Gatt.requestMtu(512) == false) {
			ClearProcessing();
		}
	}

	/**Set the Unity object and method notified on Bluetooth state change.*/
	public void SetupStateChangeCallback(String _goName, String _methodName) {
		// Both names are needed; with either one null, no state change is sent to Unity.
		m_StateChangeCallbackGOName = _goName;
		m_StateChangeCallbackMethodName = _methodName;
	}

	//[Enum]
	/**Dangerous Bluetooth Permissions.*/
	private enum EBluetoothDangerousPermission {
		/**
		 * Android manifest permission names, passed to checkPermission and requestPermissions.
		 */
		ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION", 0),
		BLUETOOTH_SCAN_PERMISSION ("android.permission.BLUETOOTH_SCAN", 0),
		BLUETOOTH_CONNECT_PERMISSION ("android.permission.BLUETOOTH_CONNECT", 0);

		/**Permission name.*/
		public String permission;
		/**Permission Code.*/
		public int code;

		/**Constructor.*/
		private EBluetoothDangerousPermission(String _permission, int _code) {
			permission = _permission;
			code = _code;
		}
	}

	//[Callback]
	/**Callback when scan device.*/
	public interface IDiscoverDeviceCallback {
		/**Called when a device was discoverd.*/
		void OnDeviceDiscovered(ScanResult _result);
	}

	/**Callback when connect to peripheral device.*/
	public interface IConnectDeviceCallback {
		//[Operation]
		/**Called when connection was established.*/
		void OnConnect();
		/**Called when Connection was closed.*/
		void OnDisconnect();
	}

	/**Callback when notify data was received.*/
	public interface INotifyCharacteristicUpdateCallback {
		/**Called when characteristic was updated.*/
		void OnNotifyCharacteristicUpdate(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic);
	}
}
